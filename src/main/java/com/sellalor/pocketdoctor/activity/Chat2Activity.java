package com.sellalor.pocketdoctor.activity;

/**
 * 看诊记录进入的聊天界面，与ChatActivity相同
 */
public class Chat2Activity extends ChatActivity {
}
