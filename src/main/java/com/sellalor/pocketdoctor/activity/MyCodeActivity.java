/*
 * Shows the doctor's name and a QR code built from the stored invite code, both read from the
 * "sp_user" preferences. createCode turns the ZXing bit matrix into a bitmap pixel by pixel.
 */
package com.sellalor.pocketdoctor.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sellalor.pocketdoctor.R;

/**
 * 我的二维码：邀请码生成的二维码
 */
public class MyCodeActivity extends AppCompatActivity {
    /**
     * Requested width and height, in pixels, of the QR bitmap.
     */
    private static final int CODE_SIZE = 400;
    private ImageView backIv;
    private ImageView codeIv;
    private TextView nameTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_code);
        initViews();
    }

    private void initViews() {
        backIv = (ImageView) findViewById(R.id.back_iv);
        codeIv = (ImageView) findViewById(R.id.code_iv);
        nameTv = (TextView) findViewById(R.id.name_tv);
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
        nameTv.setText(sp.getString("docName", ""));
        try {
            // If encoding throws WriterException, the trace is printed and the image view keeps
            // its layout content.
            codeIv.setImageBitmap(createCode(sp.getString("inviteCode", "")));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成二维码图片
     */
    private Bitmap createCode(String text) throws WriterException {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, CODE_SIZE, CODE_SIZE);
        // The matrix size is read back instead of assuming CODE_SIZE, so the bitmap matches
        // whatever dimensions the writer returned.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Row-major layout puts pixel (x, y) at index y*w + x; with w = 400, the point (3,
                // 2) lands at 803. Set modules become black and all others white.
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Stride w tells setPixels that each row in the array is w entries long, matching the
        // indexing above.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
