/*
 * Initialises the analytics, LitePal, EaseUI and JPush libraries when the process starts. Through
 * the static getInstance, it gives the rest of the app one shared Volley RequestQueue and a path
 * for downloaded pictures.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.easemob.easeui.controller.EaseUI;
import com.tendcloud.tenddata.TCAgent;

import org.litepal.LitePalApplication;

public class PocketDoctorApplication extends LitePalApplication {
	private Context context;
    private static final String TAG = "PocketDoctorApplication";
    private static PocketDoctorApplication instance;
    private RequestQueue requestQueue;

    @Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();
        // Stored here so that the getInstance calls made by activities return this running object.
        instance = this;

        TCAgent.init(context);
		LitePalApplication.initialize(this);
        EaseUI.getInstance().init(this);

        JPushInterface.init(this);

	}

	/**
	 * 获取当前运行的Application
	 */
    public static PocketDoctorApplication getInstance() {
        if (null == instance) {
            instance = new PocketDoctorApplication();
        }
        return instance;
    }

    /**
     * 获取下载图片地址
     */
    public String getFileDir() {
    	// Appends "/pics/" with a trailing slash to the app's internal files directory, so a file
    	// name can be added directly. This method does not create the directory.
    	return context.getFilesDir().getPath() + "/pics/";
    }

    /**
     * 整个应用共用一个请求队列，第一次用到时创建，其线程随进程存在
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

}
