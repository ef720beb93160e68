/*
 * Reads the AnyChat video settings into a plain object with one public int field per setting. Each
 * call to LoadConfig opens the preferences file and builds a new instance. Nothing is cached, and
 * nothing is written back here.
 */
package com.sellalor.pocketdoctor.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * AnyChat 视频参数。LoadConfig 从本地配置（SharedPreferences "AnyChatConfig"，键名同字段名）读取，
 * 没有保存过的项取默认值。configMode 为 1 时才使用码率、帧率、分辨率和预设。
 */
public class ConfigEntity {
    public static final String PREFS_NAME = "AnyChatConfig";

    public int configMode;
    public int videoBitrate;
    public int videoQuality;
    public int videoFps;
    public int resolution_width;
    public int resolution_height;
    public int videoPreset;
    public int enableP2P;
    public int videoOverlay;
    public int enableAEC;
    public int useHWCodec;
    public int videorotatemode;
    public int fixcolordeviation;
    public int videoShowGPURender;
    public int videoAutoRotation;

    /**
     * The context is used only to open the preferences, so any Context works. MODE_PRIVATE keeps
     * the file to this app.
     */
    public static ConfigEntity LoadConfig(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ConfigEntity c = new ConfigEntity();
        c.configMode = sp.getInt("configMode", 0);
        // The default bitrate is 150 * 1000 = 150000, and the default resolution below is 320 by
        // 240.
        c.videoBitrate = sp.getInt("videoBitrate", 150 * 1000);
        c.videoQuality = sp.getInt("videoQuality", 3);
        c.videoFps = sp.getInt("videoFps", 10);
        c.resolution_width = sp.getInt("resolution_width", 320);
        c.resolution_height = sp.getInt("resolution_height", 240);
        c.videoPreset = sp.getInt("videoPreset", 3);
        // Flags such as enableP2P, videoOverlay and enableAEC default to 1, and useHWCodec and the
        // rotation and colour flags default to 0. Any stored int comes back as it is, with no
        // range check.
        c.enableP2P = sp.getInt("enableP2P", 1);
        c.videoOverlay = sp.getInt("videoOverlay", 1);
        c.enableAEC = sp.getInt("enableAEC", 1);
        c.useHWCodec = sp.getInt("useHWCodec", 0);
        c.videorotatemode = sp.getInt("videorotatemode", 0);
        c.fixcolordeviation = sp.getInt("fixcolordeviation", 0);
        c.videoShowGPURender = sp.getInt("videoShowGPURender", 0);
        c.videoAutoRotation = sp.getInt("videoAutoRotation", 1);
        return c;
    }
}
