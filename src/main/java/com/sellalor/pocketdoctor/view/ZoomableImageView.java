/*
 * Zooms an ImageView by passing every touch event to two detectors. The scale detector multiplies
 * a stored image matrix, and the gesture detector reports confirmed single taps to the listener.
 * The scale field mirrors the total zoom held in the matrix, so each step applies only the ratio
 * between the new total and the old one.
 */
package com.sellalor.pocketdoctor.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放的图片（缩放 1 到 4 倍，以两指中点为中心）；单击回调 OnImageTouchedListener。
 */
public class ZoomableImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private CommonInterface.OnImageTouchedListener onImageTouchedListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type is needed, or setImageMatrix has no effect on drawing.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The total is clamped before it is used. At scale 3, a pinch factor of 2 gives
                // min(4, 6) = 4, and the matrix is scaled by 4 / 3. Once at 4, further pinching
                // out gives a factor of 1 and nothing changes.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = target / scale;
                scale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onImageTouchedListener != null) {
                    onImageTouchedListener.onImageTouched();
                }
                return true;
            }
        });
    }

    public void setOnImageTouchedListener(CommonInterface.OnImageTouchedListener listener) {
        onImageTouchedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps this view receiving the rest of each gesture, so the moves and the
        // second finger reach both detectors.
        return true;
    }
}
