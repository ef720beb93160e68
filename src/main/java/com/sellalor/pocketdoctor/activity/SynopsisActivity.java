/*
 * Shows the "synopsis" string saved in the sp_user preferences, with a back image that finishes
 * the activity.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellalor.pocketdoctor.R;

public class SynopsisActivity extends AppCompatActivity {
    private ImageView backIv;

    private TextView synopsisTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synopsis);

        backIv = (ImageView) findViewById(R.id.back_iv);
        synopsisTv = (TextView) findViewById(R.id.synopsis_tv);

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        // Read once at creation, so a later change to the stored value appears only after the
        // screen is reopened; a missing key shows empty text.
        synopsisTv.setText(sp.getString("synopsis", ""));
    }
}
