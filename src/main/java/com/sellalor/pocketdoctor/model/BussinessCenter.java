/*
 * Keeps the video call state in static fields that every caller shares: the Android context, your
 * own AnyChat user id and name, and the current SessionItem. VideoCallControl sends each control
 * event through AnyChatCoreSDK using mContext, so mContext must be set before the first call.
 * onVideoCallStart and onVideoCallEnd create and clear the session.
 */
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
     * 通话开始：保留（或新建）会话。医生留在候诊室房间里，候诊列表在通话中和通话后照常跟随进出的病人
     */
    public void onVideoCallStart(int userId, int flags, int param, String userStr) {
        // An existing session is kept, so a second start for another peer leaves the first peer's
        // id in place.
        if (sessionItem == null) {
            sessionItem = new SessionItem(0, userId, selfUserId);
        }
    }

    /**
     * 通话结束：清除会话
     */
    public void onVideoCallEnd(int userId, int flags, int param, String userStr) {
        sessionItem = null;
    }

    public void realseData() {
        sessionItem = null;
    }

    public void realse() {
        mContext = null;
        // Only the instance and the context are dropped. selfUserId, selfUserName and sessionItem
        // keep their values until they are set again or realseData clears the session.
        mBussinessCenter = null;
    }
}
