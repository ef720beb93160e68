package com.sellalor.pocketdoctor.model;

import android.content.Context;

import com.bairuitech.anychat.AnyChatCoreSDK;

/**
 * 候诊室的呼叫记录：当前会话、自己的 AnyChat 身份，呼叫事件交给 AnyChatCoreSDK。
 */
public class BussinessCenter {
    private static BussinessCenter mBussinessCenter;

    public static Context mContext;
    public static int selfUserId;
    public static String selfUserName;
    public static SessionItem sessionItem;

    public static BussinessCenter getBussinessCenter() {
        if (mBussinessCenter == null) {
            mBussinessCenter = new BussinessCenter();
        }
        return mBussinessCenter;
    }

    /**
     * 发送呼叫控制：eventType 1 请求，2 回复，3 开始，4 结束
     */
    public static void VideoCallControl(int eventType, int userId, int errorCode, int flags, int param, String userStr) {
        AnyChatCoreSDK.getInstance(mContext).VideoCallControl(eventType, userId, errorCode, flags, param, userStr);
    }

    /**
     * 通话开始：保留（或新建）会话，进入通话房间（param 为房间号）
     */
    public void onVideoCallStart(int userId, int flags, int param, String userStr) {
        if (sessionItem == null) {
            sessionItem = new SessionItem(0, userId, selfUserId);
        }
        AnyChatCoreSDK.getInstance(mContext).EnterRoom(param, "");
    }

    /**
     * 通话结束：清除会话，离开通话房间
     */
    public void onVideoCallEnd(int userId, int flags, int param, String userStr) {
        sessionItem = null;
        AnyChatCoreSDK.getInstance(mContext).LeaveRoom(-1);
    }

    public void realseData() {
        sessionItem = null;
    }

    public void realse() {
        mContext = null;
        mBussinessCenter = null;
    }
}
