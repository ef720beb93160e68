/*
 * Call screen showing the patient, consult type, start time and a remaining-time countdown.
 * onCreate reads the seconds left from the "remainingTime" extra and schedules countDown on the
 * main-thread handler. Each tick decrements the count and either reschedules itself a second later
 * or ends the call. hangUp, reached from the button or the timer, sends a control call to the
 * current session's peer and finishes the screen.
 */
package com.sellalor.pocketdoctor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.model.BussinessCenter;

/**
 * 通话界面：病人姓名、咨询类型、剩余时间倒计时、挂断
 */
public class VideoChatActivity extends AppCompatActivity {
    private TextView nameTv;
    private TextView typeTv;
    private TextView startTimeTv;
    private TextView timeTv;
    private FrameLayout videoFyt;
    private Button hangUpBtn;
    private int remainingTime;  //剩余时间（秒）
    /**
     * Set on the first hangUp, so a button press and the timer reaching zero cannot both send the
     * control call or call finish twice.
     */
    private boolean bFinished = false;
    private Handler handler = new Handler();

    private Runnable countDown = new Runnable() {
        @Override
        public void run() {
            remainingTime--;
            // Starting at 3, the ticks leave 2 and 1 (shown as 00:02 and 00:01); the third tick
            // reaches 0 and hangs up instead of showing 00:00.
            if (remainingTime <= 0) {
                //时间到，结束通话
                hangUp();
            } else {
                showTime();
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_chat);
        initViews();
        handler.postDelayed(countDown, 1000);
    }

    private void initViews() {
        nameTv = (TextView) findViewById(R.id.name_tv);
        typeTv = (TextView) findViewById(R.id.type_tv);
        startTimeTv = (TextView) findViewById(R.id.start_time_tv);
        timeTv = (TextView) findViewById(R.id.time_tv);
        videoFyt = (FrameLayout) findViewById(R.id.video_fyt);
        hangUpBtn = (Button) findViewById(R.id.hang_up_btn);

        String consultType = getIntent().getStringExtra("consultType");
        remainingTime = getIntent().getIntExtra("remainingTime", 0);
        nameTv.setText(getIntent().getStringExtra("userStr"));
        typeTv.setText(consultType);
        startTimeTv.setText(getIntent().getStringExtra("callStarttime"));
        //语音咨询不显示视频区域
        if ("语音咨询".equals(consultType)) {
            videoFyt.setVisibility(View.GONE);
        }
        showTime();
        hangUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
    }

    private void showTime() {
        // Clamped so a value of 0 or below displays 00:00; 125 seconds shows 02:05.
        int t = Math.max(remainingTime, 0);
        timeTv.setText(String.format("%02d:%02d", t / 60, t % 60));
    }

    /**
     * 挂断：通知对方结束通话（事件4），关闭界面
     */
    private void hangUp() {
        if (bFinished) {
            return;
        }
        bFinished = true;
        handler.removeCallbacks(countDown);
        // With no session set, no control call is sent, but the screen still closes.
        if (BussinessCenter.sessionItem != null) {
            BussinessCenter.VideoCallControl(4, BussinessCenter.sessionItem.getPeerUserId(), 0, 0, 0, "");
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending tick so the runnable cannot fire after the activity is gone, for
        // example after it is closed with back.
        handler.removeCallbacks(countDown);
    }
}
