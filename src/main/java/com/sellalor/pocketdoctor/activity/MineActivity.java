/*
 * Shows the signed-in doctor's profile. Most text fields are read once in onCreate from the
 * "sp_user" preferences, and the department name is looked up in the local database by the stored
 * deptId. The avatar is fetched in onStart instead, so it reloads every time the screen returns to
 * the foreground. The synopsis and avatar rows open their own screens, while both the back icon
 * and the hardware back key start MainActivity and finish this one.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.model.Department;

import java.util.List;

import org.litepal.crud.DataSupport;

public class MineActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MineActivity";
    private ImageView backIv;   //返回键
    private ImageView portaitIv;    //头像视图
    private TextView nameTv;
    private TextView genderTv;
    private TextView deptTv;
    private TextView positionTv;
    private TextView synopsisTv;
    private TextView specialtiesTv;
    private RelativeLayout synopsisRyt;
    private RelativeLayout portaitRyt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        //初始化视图
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        portaitIv = (ImageView) findViewById(R.id.portait_iv);
        nameTv = (TextView) findViewById(R.id.name_tv);
        genderTv = (TextView) findViewById(R.id.gender_tv);
        deptTv = (TextView) findViewById(R.id.dept_tv);
        positionTv = (TextView) findViewById(R.id.position_tv);
        synopsisTv = (TextView) findViewById(R.id.synopsis_tv);
        specialtiesTv = (TextView) findViewById(R.id.specialties_tv);
        synopsisRyt = (RelativeLayout) findViewById(R.id.synopsis_ryt);
        portaitRyt = (RelativeLayout) findViewById(R.id.portait_ryt);
        backIv.setOnClickListener(this);
        //设置值
        SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        nameTv.setText(sp.getString("docName", ""));
        genderTv.setText(sp.getString("gender", ""));
        String deptId = sp.getString("deptId", "");
        // LitePal query on the local Department table; an empty or unknown deptId gives an empty
        // list, and the department text keeps its layout value.
        List<Department> list = DataSupport.where("deptId = ?", deptId)
                .find(Department.class);
        if (list.size() > 0) {
            deptTv.setText(list.get(0).getDeptName());
        }
        positionTv.setText(sp.getString("position",""));
        synopsisTv.setText(sp.getString("synopsis",""));
        specialtiesTv.setText(sp.getString("specialties",""));
        //监听事件，转到简介修改页面
        synopsisRyt.setOnClickListener(this);
        //监听事件，转到头像设置页面
        portaitRyt.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //设置头像
        SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        // Read on each start so that an avatar address stored after onCreate is picked up on
        // return; an empty value skips the request and keeps the current image.
        String portait = sp.getString("portait", "");
        if ( !TextUtils.isEmpty(portait) ) {
            getPortait(portait);
        }
    }

    /**
     * 获取头像
     */
    private void getPortait(String portait) {
        // Uses the application-wide Volley queue; the bitmap is delivered asynchronously to the
        // listener.
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        ImageRequest request = new ImageRequest(
                portait,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        portaitIv.setImageBitmap(bitmap);
                    }
                },
                0,
                0,
                Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                }
        );
        queue.add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                //使用意图，跳转到首页
                Intent backIntent = new Intent(this, MainActivity.class);
                startActivity(backIntent);
                finish();
                break;
            case R.id.synopsis_ryt:
                //跳转到个人简介页面
                Intent intent = new Intent(this, SynopsisActivity.class);
                startActivity(intent);
                break;
            case R.id.portait_ryt:
                //设置个人头像
                Intent portaitIntent = new Intent(this,PortaitActivity.class);
                startActivity(portaitIntent);
                break;
        }
    }

    /**
     * 监听按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same path as the back icon; any other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //使用意图，跳转到首页
            Intent backIntent = new Intent(this, MainActivity.class);
            startActivity(backIntent);
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}
