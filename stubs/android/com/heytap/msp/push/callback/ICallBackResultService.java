// Stand-in for the OPPO push SDK (no registry serves it): the callback the app implements.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerID, String appKey, String appSecret);
    void onUnRegister(int code, String msg, String ext);
    void onSetPushTime(int code, String pushTime);
    void onGetPushStatus(int code, int status);
    void onGetNotificationStatus(int code, int status);
    void onError(int code, String msg, String ext1, String ext2);
}
