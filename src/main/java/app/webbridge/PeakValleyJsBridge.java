/*
 * Exposes peak-valley level calls to the page in a WebView and sends results back by evaluating
 * JavaScript functions on the UI thread. When a user is logged in, getCurrentLevel and
 * setCurrentLevel go through ApiRequesterHolder's requester with the current device ID. Otherwise
 * they send a command through StorageCommunication on a new thread. toTimeOfUse opens another web
 * activity for a result. setTimeOfUse hands peak and valley times back to its caller and closes
 * the current activity.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.apStorage.WorkSpaceFragment.SystemMode.PeakValleyWebActivity;
import com.lorsator.emapp.apStorage.bean.ApStorageInfo;
import com.lorsator.emapp.po.BaseData;

import app.util.ApiUrls;

import api.EndpointSelector;

import java.util.HashMap;
import java.util.Map;

import network.ApiRequesterHolder;
import network.AbstractResultCallback;

import org.json.JSONObject;

public class PeakValleyJsBridge {
    private final Activity activity;
    private final WebView webView;

    public PeakValleyJsBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * 获取当前削峰填谷时间
     */
    private void queryCurrentLevel() {
        // sendCommand returns its result directly, so callers run this method on a new thread and
        // post the reply with runOnUiThread. String.valueOf turns a null result into the text
        // null.
        StorageCommunication storageCommunication = new StorageCommunication();
        Map<String, Object> map = new HashMap<>();
        StorageCommunicationResolve storageCommunicationResolve = storageCommunication.sendCommand(map, EndpointSelector.Endpoint.GetCurrentLevel);
        // JSONObject.quote turns the text into a JSON string literal, escaping quotes and
        // backslashes, so the JavaScript call stays well-formed whatever the result holds.
        activity.runOnUiThread(() -> webView.evaluateJavascript("javascript:getCurrentLevelResult(" + JSONObject.quote(String.valueOf(storageCommunicationResolve)) + ")",null));
    }

    /**
     * 设置削峰填谷时间
     */
    private void sendSetCurrentLevel(String currentLevel,String current) {
        StorageCommunication storageCommunication = new StorageCommunication();
        Map<String, Object> hashMap = new HashMap<>();
            // The local command keys are capitalised, unlike the lowercase currentlevel and
            // current keys sent to the API in setCurrentLevel.
            hashMap.put("CurrentLevel", currentLevel);
            hashMap.put("Current", current);
        StorageCommunicationResolve storageCommunicationResolve = storageCommunication.sendCommand(hashMap, EndpointSelector.Endpoint.SetCurrentLevel);
        activity.runOnUiThread(() -> webView.evaluateJavascript("javascript:setCurrentLevelResult(" + JSONObject.quote(String.valueOf(storageCommunicationResolve)) + ")",null));
    }


    /**
     * js调用获取当前削峰填谷时间
     */
    @JavascriptInterface
    public void getCurrentLevel() {
        ApStorageInfo apStorageInfo = BaseApplication.getApStorageInfo();
        if (BaseApplication.getLoginInfo() != null) {
            HashMap hashMap = new HashMap<>();
            hashMap.put("deviceId", apStorageInfo.getCurrentDeviceId());
            ApiRequesterHolder.getRequester().request(activity, ApiUrls.GET_CURRENT_LEVEL, hashMap, new AbstractResultCallback<BaseData<Map<String, Object>>>() {
                @Override
                public void onSuccess(BaseData<Map<String, Object>> data) {
                    // JavaScript-interface methods run on a WebView background thread, and the
                    // callback may not be on the UI thread, so evaluateJavascript is posted with
                    // runOnUiThread.
                    activity.runOnUiThread(() -> showLevel(data));
                }

                @Override
                public void onFailure(String detailMessage, int code) {
                    // Only defers to the base class, so the page gets no getCurrentLevelResult
                    // call on failure.
                    super.onFailure(detailMessage, code);
                }

                private void showLevel(BaseData<Map<String, Object>> data) {
                    // A missing data map sends an empty string; otherwise the map's toString text
                    // is sent.
                    String info = data.getData() != null ? data.getData().toString() : "";
                    webView.evaluateJavascript("javascript:getCurrentLevelResult(" + JSONObject.quote(info) + ")", null);
                }
            });
        } else {
            //获取当前削峰填谷时间
            new Thread(this::queryCurrentLevel).start();
        }
    }

    /**
     * js调用设置削峰填谷时间
     */
    @JavascriptInterface
    public void setCurrentLevel(String current, String currentLevel) {
        ApStorageInfo apStorageInfo = BaseApplication.getApStorageInfo();
        if (BaseApplication.getLoginInfo() != null) {
            HashMap hashMap = new HashMap<>();
            hashMap.put("deviceId", apStorageInfo.getCurrentDeviceId());
            hashMap.put("currentlevel", currentLevel);
            hashMap.put("current", current);
            // Login info was checked non-null above, and its user's ID is sent as operateId.
            hashMap.put("operateId", BaseApplication.getLoginInfo().getUser().getId());
            ApiRequesterHolder.getRequester().request(activity, ApiUrls.SET_CURRENT_LEVEL, hashMap, new AbstractResultCallback<BaseData<Map<String, Object>>>() {
                @Override
                public void onSuccess(BaseData<Map<String, Object>> data) {
                    activity.runOnUiThread(()-> showResult(data));
                }

                private void showResult(BaseData<Map<String, Object>> data) {
                    // Only the set field goes back. A missing data map or field reaches the page
                    // as the text null.
                    Object set = data.getData() != null ? data.getData().get("set") : null;
                    webView.evaluateJavascript("javascript:setCurrentLevelResult(" + JSONObject.quote(String.valueOf(set)) + ")", null);
                }
            });
        } else {
            // 设置削峰填谷时间
            new Thread(() -> sendSetCurrentLevel( currentLevel, current)).start();
        }
    }

    /**
     * new页面的js调用更新到设置页
     */
    @JavascriptInterface
    public void setTimeOfUse(String peakTime, String valleyTime){
        Intent intent = new Intent();
        intent.putExtra("peakTime", peakTime);
        intent.putExtra("valleyTime", valleyTime);
        // The activity that started this one for a result receives both times with RESULT_OK in
        // onActivityResult.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * js调用进入new页面
     */
    @JavascriptInterface
    public void toTimeOfUse(String peakTime, String valleyTime){
        Bundle bundle = new Bundle();
        bundle.putString("peakTime",peakTime);
        bundle.putString("valleyTime",valleyTime);
        Intent intent = new Intent(activity, PeakValleyWebActivity.class);
        intent.putExtras(bundle);
        // The result of the started activity arrives in this activity's onActivityResult under
        // request code 1001.
        activity.startActivityForResult(intent, 1001);
    }
}
