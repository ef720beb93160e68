/*
 * Holds a call record whose three values are fixed by the constructor. Only the peer's id is
 * exposed; the session id and your own id are stored but never read back here.
 */
package com.sellalor.pocketdoctor.model;

/**
 * 一次视频呼叫：会话 id、对方的 AnyChat 用户 id、自己的 AnyChat 用户 id
 */
public class SessionItem {
    private int sessionId;
    private int peerUserId;
    private int selfUserId;

    public SessionItem(int sessionId, int peerUserId, int selfUserId) {
        this.sessionId = sessionId;
        this.peerUserId = peerUserId;
        this.selfUserId = selfUserId;
    }

    public int getPeerUserId() {
        return peerUserId;
    }
}
