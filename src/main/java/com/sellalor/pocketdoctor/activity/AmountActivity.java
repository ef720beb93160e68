/*
 * Hosts two tabs in one container and swaps them on click, tinting the selected label with the
 * primary color and the other gray. The account id arrives as the "acctId" intent extra in
 * onCreate, before any tab is built. It is kept in a public field so a hosted fragment can read it
 * from this activity.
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
 * 收入明细 / 提现记录
 */
public class AmountActivity extends AppCompatActivity implements View.OnClickListener {
    public String acctId;   //AmountTab2Fragment读取
    private ImageView backIv;
    private TextView tab1Tv;
    private TextView tab2Tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amount);
        // Read before showTab runs, so the field is already set when the first fragment is
        // attached; it is null if the extra is absent.
        acctId = getIntent().getStringExtra("acctId");
        initViews();
        showTab(true);
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        tab1Tv = (TextView) findViewById(R.id.tab1_tv);
        tab2Tv = (TextView) findViewById(R.id.tab2_tv);
        backIv.setOnClickListener(this);
        tab1Tv.setOnClickListener(this);
        tab2Tv.setOnClickListener(this);
    }

    //每次切换都新建fragment（Tab1会往列表追加数据）
    private void showTab(boolean tab1) {
        Fragment fragment = tab1 ? new AmountTab1Fragment() : new AmountTab2Fragment();
        // replace drops the fragment the container held, so only one tab's fragment is attached at
        // a time, and tapping the current tab again rebuilds it.
        getSupportFragmentManager().beginTransaction().replace(R.id.amount_content_fyt, fragment).commit();
        tab1Tv.setTextColor(getResources().getColor(tab1 ? R.color.colorPrimary : R.color.gray));
        tab2Tv.setTextColor(getResources().getColor(tab1 ? R.color.gray : R.color.colorPrimary));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.tab1_tv:
                showTab(true);
                break;
            case R.id.tab2_tv:
                showTab(false);
                break;
        }
    }
}
