/*
 * Shows a two-button alert through one shared instance that holds the single confirm listener.
 * Calling setDialogConfirmListener replaces the listener for every dialog that is still open,
 * because each dialog reads the field only when its positive button is pressed.
 */
package com.sellalor.pocketdoctor.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sellalor.pocketdoctor.view.CommonInterface;

/**
 * 确认 / 取消对话框。监听在点击确定时才读取，所以可在 ShowDialog 之后设置。
 */
public class DialogUtils {
    private static DialogUtils instance;
    private CommonInterface.IDialogConfirmListener confirmListener;

    public static DialogUtils getInstance() {
        if (instance == null) {
            instance = new DialogUtils();
        }
        return instance;
    }

    public void setDialogConfirmListener(CommonInterface.IDialogConfirmListener listener) {
        confirmListener = listener;
    }

    public void ShowDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing comes first, so the dialog is already closed when the
                        // listener runs, even if the listener throws.
                        dialog.dismiss();
                        // With no listener set, the positive button only closes the dialog.
                        if (confirmListener != null) {
                            confirmListener.onDialogConfirmListener();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
