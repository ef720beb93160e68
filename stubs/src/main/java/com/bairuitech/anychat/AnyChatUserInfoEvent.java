/*
 * Stand-in for the AnyChat video SDK's AnyChatUserInfoEvent: user info and friend status callbacks.
 */
package com.bairuitech.anychat;

public interface AnyChatUserInfoEvent {
    void OnAnyChatUserInfoUpdate(int dwUserId, int dwType);

    void OnAnyChatFriendStatus(int dwUserId, int dwStatus);
}
