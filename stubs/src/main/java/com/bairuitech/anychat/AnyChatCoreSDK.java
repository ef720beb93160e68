/*
 * Stand-in for the AnyChat video SDK's AnyChatCoreSDK: the video server and device, kept in
 * memory; no socket is opened. Connect, Login and EnterRoom answer through the registered events,
 * posted to the main looper as the SDK's callbacks would arrive. Users have ids from one counter
 * and names; each room holds its users. VideoCallControl passes a call event to the peer, which
 * is kept in getSentCalls(). The peers (patients who join a room and answer or refuse a call) are
 * played by a test or run through userEnterRoom, userLeaveRoom, peerVideoCallEvent and linkClose.
 */
package com.bairuitech.anychat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnyChatCoreSDK {
    private static AnyChatCoreSDK instance;
    private static final Map<Integer, Integer> options = new HashMap<Integer, Integer>();

    private AnyChatBaseEvent baseEvent;
    private AnyChatVideoCallEvent videoCallEvent;
    private AnyChatUserInfoEvent userInfoEvent;
    private final Map<Integer, String> userNames = new HashMap<Integer, String>();
    private final Map<Integer, Set<Integer>> rooms = new LinkedHashMap<Integer, Set<Integer>>();
    private final List<CallControl> sentCalls = new ArrayList<CallControl>();
    private int nextUserId = 1;
    private boolean inited;
    private boolean connected;
    private int selfId = -1;
    private int roomId = -1;

    /** One call event sent by VideoCallControl. */
    public static class CallControl {
        public final int eventType, userId, errorCode, flags, param;
        public final String userStr;

        CallControl(int eventType, int userId, int errorCode, int flags, int param, String userStr) {
            this.eventType = eventType;
            this.userId = userId;
            this.errorCode = errorCode;
            this.flags = flags;
            this.param = param;
            this.userStr = userStr;
        }
    }

    public static synchronized AnyChatCoreSDK getInstance(Context context) {
        if (instance == null) {
            instance = new AnyChatCoreSDK();
        }
        return instance;
    }

    public void SetBaseEvent(AnyChatBaseEvent e) {
        baseEvent = e;
    }

    public void SetVideoCallEvent(AnyChatVideoCallEvent e) {
        videoCallEvent = e;
    }

    public void SetUserInfoEvent(AnyChatUserInfoEvent e) {
        userInfoEvent = e;
    }

    public int InitSDK(int osVersion, int flags) {
        inited = true;
        return 0;
    }

    public static int SetSDKOptionInt(int optName, int value) {
        synchronized (options) {
            options.put(optName, value);
        }
        return 0;
    }

    /** The value last set for an option, 0 if none. */
    public static int GetSDKOptionInt(int optName) {
        synchronized (options) {
            Integer value = options.get(optName);
            return value == null ? 0 : value;
        }
    }

    /** Connects once InitSDK has run; answers OnAnyChatConnectMessage. */
    public int Connect(String host, int port) {
        connected = inited;
        final boolean ok = connected;
        post(new Runnable() {
            public void run() {
                if (baseEvent != null) baseEvent.OnAnyChatConnectMessage(ok);
            }
        });
        return 0;
    }

    /** Signs in under a new user id; answers OnAnyChatLoginMessage (error 1 when not connected). */
    public synchronized int Login(String userName, String password) {
        final int id = connected ? nextUserId++ : -1;
        if (connected) {
            selfId = id;
            userNames.put(id, userName);
        }
        post(new Runnable() {
            public void run() {
                if (baseEvent != null) baseEvent.OnAnyChatLoginMessage(id, id < 0 ? 1 : 0);
            }
        });
        return 0;
    }

    /** Leaves the current room and enters this one; answers OnAnyChatEnterRoomMessage then OnAnyChatOnlineUserMessage. */
    public synchronized int EnterRoom(final int room, String password) {
        LeaveRoom(-1);
        final boolean ok = selfId >= 0;
        if (ok) {
            roomId = room;
            room(room).add(selfId);
        }
        post(new Runnable() {
            public void run() {
                if (baseEvent == null) return;
                baseEvent.OnAnyChatEnterRoomMessage(room, ok ? 0 : 1);
                if (ok) baseEvent.OnAnyChatOnlineUserMessage(GetOnlineUser().length, room);
            }
        });
        return 0;
    }

    /** The other users in the current room. */
    public synchronized int[] GetOnlineUser() {
        List<Integer> others = new ArrayList<Integer>();
        if (roomId != -1) {
            for (int id : room(roomId)) {
                if (id != selfId) others.add(id);
            }
        }
        int[] ids = new int[others.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = others.get(i);
        return ids;
    }

    public synchronized String GetUserName(int userId) {
        return userNames.get(userId);
    }

    public synchronized int VideoCallControl(int eventType, int userId, int errorCode, int flags, int param,
                                             String userStr) {
        sentCalls.add(new CallControl(eventType, userId, errorCode, flags, param, userStr));
        return 0;
    }

    /** Leaves the current room (the argument is the room, -1 for the current one). */
    public synchronized int LeaveRoom(int room) {
        if (roomId != -1) room(roomId).remove(selfId);
        roomId = -1;
        return 0;
    }

    public synchronized int Logout() {
        LeaveRoom(-1);
        selfId = -1;
        return 0;
    }

    /** Signs out, disconnects and drops the registered events. */
    public synchronized int Release() {
        Logout();
        connected = false;
        inited = false;
        baseEvent = null;
        videoCallEvent = null;
        userInfoEvent = null;
        return 0;
    }

    // ---- the peers' side, played by a test or run ----

    /** A patient named userName joins room; answers OnAnyChatUserAtRoomMessage when it is the current room. Gives the patient's id. */
    public synchronized int userEnterRoom(int room, String userName) {
        final int id = nextUserId++;
        userNames.put(id, userName);
        room(room).add(id);
        if (room == roomId) postUserAtRoom(id, true);
        return id;
    }

    /** A user leaves room; answers OnAnyChatUserAtRoomMessage when it is the current room. */
    public synchronized void userLeaveRoom(int room, int userId) {
        room(room).remove(userId);
        if (room == roomId) postUserAtRoom(userId, false);
    }

    /** A call event from the peer userId (request 1, reply 2, start 3, end 4), answered through OnAnyChatVideoCallEvent. */
    public void peerVideoCallEvent(final int eventType, final int userId, final int errorCode, final int flags,
                                   final int param, final String userStr) {
        post(new Runnable() {
            public void run() {
                if (videoCallEvent != null) {
                    videoCallEvent.OnAnyChatVideoCallEvent(eventType, userId, errorCode, flags, param, userStr);
                }
            }
        });
    }

    /** The server drops the link: leaves the room, disconnects, answers OnAnyChatLinkCloseMessage. */
    public synchronized void linkClose(final int errorCode) {
        Logout();
        connected = false;
        post(new Runnable() {
            public void run() {
                if (baseEvent != null) baseEvent.OnAnyChatLinkCloseMessage(errorCode);
            }
        });
    }

    /** The call events sent by VideoCallControl, oldest first (the live list). */
    public List<CallControl> getSentCalls() {
        return sentCalls;
    }

    private Set<Integer> room(int room) {
        Set<Integer> users = rooms.get(room);
        if (users == null) {
            users = new LinkedHashSet<Integer>();
            rooms.put(room, users);
        }
        return users;
    }

    private void postUserAtRoom(final int userId, final boolean enter) {
        post(new Runnable() {
            public void run() {
                if (baseEvent != null) baseEvent.OnAnyChatUserAtRoomMessage(userId, enter);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
