/*
 * Holds app-wide constants: the base addresses for API requests and files, video connection
 * settings, the preferences store name, the server's return codes and the double-press exit
 * window. VolleyRequest joins SERVER_URL with each request path it builds.
 */
package com.sellalor.pocketdoctor.common;

public class Constants {

    //服务器地址

    public static final String SERVER_URL = "http://203.0.113.10:8089/jkyh_app";
    public static final String SERVER_URL_FILE = "http://203.0.113.10:8089/km_jkyh_resource";


    public static final String LOGIN_NAME = "kmh_";//anychat登录昵称
    public static final String SERVER_URL_ANYCHAT = "203.0.113.20";//视频实时服务器地址
    public static final int LOCALVIDEOAUTOROTATION = 1;
    public static final int SERVER_PORT_ANYCHAT = 8906;//网络视频 默认服务器端口
    public static final int ROOM_NUMBER_ANYCHAT = 1;//视频房间号
    public static final String SHARE_PREfERENCE_PATH = "sp_user";//存储路径

    /**
     * Codes are kept as strings, so a code read from a reply must be compared as text, not as a
     * number.
     */
    public static final String RETURN_CODE_SUCESS = "1";//服务器响应成功code
    public static final String RETURN_CODE_TOKEN_TIMEOUT = "10006";//服务器响应 token过期code

    public static final long EXIT_APP_TIME = 3000;//双击 退出 滞留时长



}
