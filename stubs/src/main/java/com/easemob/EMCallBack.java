/*
 * Stand-in for the Easemob chat SDK's EMCallBack: the answer of login and sendMessage.
 */
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
