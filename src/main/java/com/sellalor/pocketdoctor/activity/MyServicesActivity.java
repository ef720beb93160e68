/*
 * Two-tab screen that places one of two consult fragments in a single container. It creates a
 * fresh fragment on every tab click and colors the chosen label primary and the other gray; the
 * first tab is shown on open.
 */
package com.sellalor.pocketdoctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalor.pocketdoctor.R;

/**
 * 我的服务：图文咨询 / 语音咨询
 */
public class MyServicesActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView backIv;
    private TextView msgTabTv;
    private TextView voiceTabTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_services);
        initViews();
        // Runs after initViews because showTab recolors the tab labels found there.
        showTab(true);
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        msgTabTv = (TextView) findViewById(R.id.msg_tab_tv);
        voiceTabTv = (TextView) findViewById(R.id.voice_tab_tv);
        backIv.setOnClickListener(this);
        msgTabTv.setOnClickListener(this);
        voiceTabTv.setOnClickListener(this);
    }

    private void showTab(boolean msg) {
        Fragment fragment = msg ? new MessageFragment() : new VioceFragment();
        // replace removes whatever fragment the container held, so only one tab's fragment is
        // attached at a time, and re-tapping the current tab rebuilds it.
        getSupportFragmentManager().beginTransaction().replace(R.id.services_content_fyt, fragment).commit();
        msgTabTv.setTextColor(getResources().getColor(msg ? R.color.colorPrimary : R.color.gray));
        voiceTabTv.setTextColor(getResources().getColor(msg ? R.color.gray : R.color.colorPrimary));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.msg_tab_tv:
                showTab(true);
                break;
            case R.id.voice_tab_tv:
                showTab(false);
                break;
        }
    }
}
