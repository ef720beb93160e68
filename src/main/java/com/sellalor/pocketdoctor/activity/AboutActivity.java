/*
 * Shows the app's display name from string resources and the installed version name read from the
 * package manager, with a back icon that closes the screen.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalor.pocketdoctor.R;

/**
 * 关于我们：应用名称和版本
 */
public class AboutActivity extends AppCompatActivity {
    private ImageView backIv;
    private TextView appNameTv;
    private TextView versionTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        appNameTv = (TextView) findViewById(R.id.app_name_tv);
        versionTv = (TextView) findViewById(R.id.version_tv);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        appNameTv.setText(getString(R.string.app_name));
        // Looks up this app's own package; if the lookup throws NameNotFoundException, the trace
        // is printed and the version label keeps whatever text the layout gave it.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionTv.setText("v" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
