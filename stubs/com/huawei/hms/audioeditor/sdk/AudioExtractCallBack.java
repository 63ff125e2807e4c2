// Stand-in for the HMS audio editor SDK (com.huawei.hms.audioeditor.sdk): audio extraction callback.
package com.huawei.hms.audioeditor.sdk;

public interface AudioExtractCallBack {
    void onSuccess(String path);

    void onProgress(int progress);

    void onFail(int errorCode);

    void onCancel();
}
