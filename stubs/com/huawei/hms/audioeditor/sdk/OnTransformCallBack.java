// Stand-in for the HMS audio editor SDK (com.huawei.hms.audioeditor.sdk): format conversion callback.
package com.huawei.hms.audioeditor.sdk;

public interface OnTransformCallBack {
    void onProgress(int progress);

    void onFail(int errorCode, String errorMsg);

    void onSuccess(String path);

    void onCancel();
}
