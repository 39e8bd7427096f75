package com.lorsator.emapp.activity;

import com.lorsator.emapp.ecuModel.bean.WifiListBean;
import com.lorsator.emapp.po.BaseData;

import s6.a_2;

/**
 * Fixes the type argument BaseData<WifiListBean>, which the bridge reads back through d().
 */
class WifiListTypeToken extends a_2<BaseData<WifiListBean>> {
    final DirectEcuHomeActivity.JavascriptBridge bridge;

    WifiListTypeToken(DirectEcuHomeActivity.JavascriptBridge bridge) {
        this.bridge = bridge;
    }
}
