/*
 * Builds the "mine" tab. It shows the doctor's name and position from the "sp_user" preferences,
 * loads the avatar over the network each time the fragment starts, and routes taps on its rows to
 * other activities. A single click handler serves every registered view, switching on the view id.
 * Logging out removes the stored userId, clears the push alias, opens the login screen and
 * finishes the host activity.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.util.Set;

public  class MineFragment extends Fragment implements View.OnClickListener {
    private TextView userNameTv;    //用户昵称
    private TextView positionTv;    //用户职位
    private RelativeLayout settingsRyt; //设置栏
    private LinearLayout mineLyt;   //个人设置框
    private RelativeLayout myInfoRyt;   //我的消息
    private RelativeLayout myCodeRyt;   //我的二维码
    private RelativeLayout accountBalanceRyt;   //账户余额和提现
    private ImageView portaitIv;    //头像视图
    private Button loginOutBtn;   //退出登录


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //初始化
        userNameTv = (TextView) getActivity().findViewById(R.id.username_tv);
        settingsRyt = (RelativeLayout) getActivity().findViewById(R.id.settings_ryt);
        mineLyt = (LinearLayout) getActivity().findViewById(R.id.mine_lyt);
        loginOutBtn = (Button) getActivity().findViewById(R.id.login_out_btn);
        portaitIv = (ImageView) getActivity().findViewById(R.id.portait_iv);
        positionTv = (TextView) getActivity().findViewById(R.id.position_tv);
        myInfoRyt = (RelativeLayout) getActivity().findViewById(R.id.my_info_lyt);
        myCodeRyt = (RelativeLayout) getActivity().findViewById(R.id.my_code_ryt);
        accountBalanceRyt = (RelativeLayout) getActivity().findViewById(R.id.account_balance_ryt);
        //设置值
        SharedPreferences sp = getActivity().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        // Name and position are read only once here; later changes in preferences appear only
        // after the view is recreated.
        userNameTv.setText(sp.getString("docName", ""));
        positionTv.setText(sp.getString("position",""));
        settingsRyt.setOnClickListener(this);
        loginOutBtn.setOnClickListener(this);
        portaitIv.setOnClickListener(this);
        mineLyt.setOnClickListener(this);
        myCodeRyt.setOnClickListener(this);
        myInfoRyt.setOnClickListener(this);
        accountBalanceRyt.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        //设置头像
        SharedPreferences sp = getActivity().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        // Fetched on every start, so an avatar address saved while another screen was on top shows
        // on return; an empty value keeps the current image.
        String portait = sp.getString("portait", "");
        if ( !TextUtils.isEmpty(portait) ) {
            getPortait(portait);
        }
    }

    /**
     * 获取头像
     */
    private void getPortait(String portait) {
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        // Works the same way as the profile screen's request: both size limits are 0 so the bitmap
        // is not downscaled, it is decoded as RGB_565, and errors silently keep the old image.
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
        // A registered view whose id has no case here is ignored.
        switch (v.getId()) {
            case R.id.login_out_btn:
                //清除登录成功标记
                SharedPreferences sp = getActivity().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // Removes the key entirely, and commit writes synchronously, so the flag is gone
                // before the login screen starts.
                editor.remove("userId");
                editor.commit();
                //清除极光推送别名
                JPushInterface.setAlias(getActivity(), "", new TagAliasCallback() {
                    @Override
                    public void gotResult(int i, String s, Set<String> set) {
                        Log.i("MineFragment:", "code:" + i);
                    }
                });
                //跳转到登录页面
                Intent loginOutIntent = new Intent(getActivity(), LoginActivity.class);
                startActivity(loginOutIntent);
                // Finishing the host activity right after starting login removes the tab screen
                // from the back stack.
                getActivity().finish();
                break;
            case R.id.settings_ryt:
                //跳转到设置页面
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case R.id.my_code_ryt:
                //跳转到我的二维码页面
                Intent myCodeIntent = new Intent(getActivity(), MyCodeActivity.class);
                startActivity(myCodeIntent);
                break;
            case R.id.account_balance_ryt:
                //跳转到账号入账页面
                Intent accountBalanceIntent = new Intent(getActivity(), AccountBalanceActivity.class);
                startActivity(accountBalanceIntent);
                break;
            case R.id.mine_lyt:
                //跳转到我的信息页面
                Intent mineIntent = new Intent(getActivity(), MineActivity.class);
                startActivity(mineIntent);
                break;
            case R.id.my_info_lyt:
                //我的消息功能尚未开放，仅提示
                RayUtils.showToastShort(getActivity(), "开发中");
                break;

        }
    }
}
