/*
 * Shows one image file from local storage full screen and closes when the image is touched.
 * onCreate reads the path from the "image" extra and, when it is non-empty, decodes the file on a
 * new thread. The decoded bitmap is kept in a field, and a GET_IMAGE_FINISHED message to handler
 * sets it on the ZoomableImageView on the main thread.
 */
package com.sellalor.pocketdoctor.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.sellalor.pocketdoctor.R;
import com.sellalor.pocketdoctor.view.CommonInterface;
import com.sellalor.pocketdoctor.view.ZoomableImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ShowImageActivity extends Activity {
    private View rootView;

    private ZoomableImageView imageView;

    private String imagePath = null;

    private Drawable drawable = null;

    private Bitmap bitmap = null;

    private static final int GET_IMAGE_FINISHED = 0;

    /**
     * Created as a field initializer, so it binds to the looper of the thread constructing the
     * activity, which is the main thread; views are touched only from here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_IMAGE_FINISHED:
                    // decodeFile yields null for data it cannot decode, and in that case the view
                    // is left empty.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds pass to the windows
        // behind it.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        imagePath = getIntent().getStringExtra("image");
        rootView = findViewById(R.id.layout_webimage);
        imageView = (ZoomableImageView) findViewById(R.id.show_webimage_imageview);

        imageView
                .setOnImageTouchedListener(new CommonInterface.OnImageTouchedListener() {
                    @Override
                    public void onImageTouched() {
                        ShowImageActivity.this.finish();

                    }
                });

        if (imagePath != null && !imagePath.equals("")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getDiskBitmap(imagePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    private void getDiskBitmap(String pathString) {
        try {
            File file = new File(pathString);
            // A missing file sends no message, so nothing is shown and the activity stays open
            // until the image view is touched.
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(pathString);
                handler.sendEmptyMessage(GET_IMAGE_FINISHED);
            }
        } catch (Exception e) {
        }
    }

    public Drawable loadImageFromUrl(String url) throws IOException {
        URL imageUrl = new URL(url);
        // Opens a network connection on the calling thread, so callers must run it off the main
        // thread.
        InputStream imageStream = (InputStream) imageUrl.getContent();
        drawable = Drawable.createFromStream(imageStream, "src");
        // handler reads only bitmap, so the drawable reaches callers solely through the return
        // value.
        handler.sendEmptyMessage(GET_IMAGE_FINISHED);
        return drawable;
    }

}
