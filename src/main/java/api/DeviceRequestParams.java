package api;

import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.po.FullUser;

import java.util.HashMap;
import java.util.Map;

import app.util.SignUtils;

/**
 * The fixed parts of a storage-device request (see StorageCommunication for the format).
 */
public class DeviceRequestParams {

    /**
     * Header entries every request carries: "apiuser" (the app id) and "language"; with a user
     * logged in also "operateId" (the user id), "access_token" and "openId". The cloud checks
     * them; a local device may ignore them.
     */
    public static Map<String, String> buildRequestHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("apiuser", SignUtils.appId);
        header.put("language", BaseApplication.getLanguageCode());
        FullUser user = BaseApplication.getLoginInfo();
        if (user != null && user.getUser() != null) {
            header.put("operateId", user.getUser().getId());
            header.put("access_token", user.getAccess_token());
            header.put("openId", user.getOpenId());
        }
        return header;
    }

    /**
     * The device a set request is meant for: "systemId" and "deviceId" of the current device.
     */
    public static Map<String, String> buildDeviceParams() {
        Map<String, String> params = new HashMap<>();
        params.put("systemId", BaseApplication.getApStorageInfo().getSystemId());
        params.put("deviceId", BaseApplication.getApStorageInfo().getCurrentDeviceId());
        return params;
    }
}
