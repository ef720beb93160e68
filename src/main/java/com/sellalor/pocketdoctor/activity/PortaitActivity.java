/*
 * Shows and replaces the doctor's avatar. On open, a stored avatar URL in "sp_user" is loaded with
 * a Volley image request. The choose button opens the system content picker; the picked image is
 * read fully into imageBytes. upload then sends it Base64-encoded and encrypted through
 * DocRequest. On success, the URL returned by the server is stored and the same bytes are decoded
 * for display, so imageBytes links the read in onActivityResult with the upload callback.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.common.Des3;
import com.sellalor.pocketdoctor.common.DocRequest;
import com.sellalor.pocketdoctor.util.RayUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设置个人头像：从手机选择图片并上传
 */
public class PortaitActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int REQUEST_PICK = 1;
    private ImageView backIv;
    private ImageView portaitIv;
    private Button chooseBtn;
    private SharedPreferences sp;
    private byte[] imageBytes;  //正在上传的图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_portait);
        sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        initViews();
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        portaitIv = (ImageView) findViewById(R.id.portait_iv);
        chooseBtn = (Button) findViewById(R.id.choose_btn);
        backIv.setOnClickListener(this);
        chooseBtn.setOnClickListener(this);
        String portait = sp.getString("portait", "");
        if (!TextUtils.isEmpty(portait)) {
            // Skipped when no URL is stored, so the view keeps its layout image.
            getPortait(portait);
        }
    }

    /**
     * 获取头像
     */
    private void getPortait(String portait) {
        RequestQueue queue = PocketDoctorApplication.getInstance().getRequestQueue();
        ImageRequest request = new ImageRequest(portait, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                portaitIv.setImageBitmap(bitmap);
            }
        }, 0, 0, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        queue.add(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_iv:
                finish();
                break;
            case R.id.choose_btn:
                //从手机相册选择图片
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_PICK);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick carrying a content URI goes on; a cancelled picker returns
        // RESULT_CANCELED and is ignored.
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                // Copies at most 4096 bytes per read until read returns -1, so the whole image
                // ends up in memory; a 10,000-byte file needs at least three reads.
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                in.close();
                imageBytes = out.toByteArray();
                upload();
            } catch (Exception e) {
                e.printStackTrace();
                RayUtils.showToastShort(this, "读取图片失败");
            }
        }
    }

    /**
     * 上传头像，图片内容Base64后加密
     */
    private void upload() {
        Map<String, String> params = new HashMap<>();
        // NO_WRAP keeps the Base64 text on one line before it is encrypted as a whole.
        params.put("portait", Des3.encode(Base64.encodeToString(imageBytes, Base64.NO_WRAP)));
        DocRequest.post(this, "/app/doctor/uploadPortait.do", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                //保存新头像地址，我的页面onStart时读取
                String portait = jsonObject.optJSONObject("resultData").optString("portait");
                sp.edit().putString("portait", portait).commit();
                // Decodes the bytes already held in memory instead of fetching the new URL again.
                portaitIv.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                RayUtils.showToastShort(PortaitActivity.this, "头像设置成功");
            }
        });
    }
}
