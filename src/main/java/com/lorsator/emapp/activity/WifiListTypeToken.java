/*
 * Gives Gson the full generic type BaseData<WifiListBean> for parsing Wi-Fi list replies; each
 * constructor keeps the bridge that created it in one field and leaves the other null.
 */
package com.lorsator.emapp.activity;

import com.lorsator.emapp.ecuModel.bean.WifiListBean;
import com.lorsator.emapp.po.BaseData;

import com.google.gson.reflect.TypeToken;

class WifiListTypeToken extends TypeToken<BaseData<WifiListBean>> {
    final ConnectEcuActivity.EcuJsBridge outer;
    final DirectEcuHomeActivity.JavascriptBridge bridge;

    WifiListTypeToken(ConnectEcuActivity.EcuJsBridge bridge) {
        super();
        outer = bridge;
        this.bridge = null;
    }

    WifiListTypeToken(DirectEcuHomeActivity.JavascriptBridge bridge) {
        this.outer = null;
        this.bridge = bridge;
    }
}
