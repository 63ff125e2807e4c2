// Stand-in for the HMS audio editor SDK (com.huawei.hms.audioeditor.sdk): voice change callback.
package com.huawei.hms.audioeditor.sdk;

public interface ChangeSoundCallback {
    void onSuccess(String path);

    void onProgress(int progress);

    void onFail(int errorCode);

    void onCancel();
}
