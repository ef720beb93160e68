/*
 * Bottom-bar host that swaps a home fragment and a mine fragment into one container and tints the
 * active label. Back is intercepted so the app only closes on a second press within a time window.
 */
package com.sellalor.pocketdoctor.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Constants;
import com.sellalor.pocketdoctor.util.RayUtils;

/**
 * 主界面：底部栏切换 首页 / 我的
 * 两个fragment都通过activity查找my_code_ryt，所以每次切换都用replace，只保留一个
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView homeTv;
    private TextView mineTv;
    /**
     * Time of the last back press that showed the hint; starting at 0 means the first press sees a
     * gap of the whole epoch time and gets the hint.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        //默认显示首页
        showTab(true);
    }

    private void initViews() {
        homeTv = (TextView) findViewById(R.id.home_tv);
        mineTv = (TextView) findViewById(R.id.mine_tv);
        homeTv.setOnClickListener(this);
        mineTv.setOnClickListener(this);
    }

    private void showTab(boolean home) {
        Fragment fragment = home ? new HomeFragment() : new MineFragment();
        // A new fragment is created on every switch, even when the same tab is tapped again, so
        // its state is rebuilt each time.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content_fyt, fragment).commit();
        homeTv.setTextColor(getResources().getColor(home ? R.color.colorPrimary : R.color.gray));
        mineTv.setTextColor(getResources().getColor(home ? R.color.gray : R.color.colorPrimary));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_tv:
                showTab(true);
                break;
            case R.id.mine_tv:
                showTab(false);
                break;
        }
    }

    /**
     * 双击返回键退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If EXIT_APP_TIME were 2000, a press at 10000 ms shows the hint and stores 10000; a
            // press at 11500 falls inside the window and finishes, while one at 12500 shows the
            // hint again and restarts the window.
            if (System.currentTimeMillis() - exitTime > Constants.EXIT_APP_TIME) {
                RayUtils.showToastShort(this, "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
