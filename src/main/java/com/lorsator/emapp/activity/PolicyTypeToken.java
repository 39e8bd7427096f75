/*
 * Subclassing Gson's TypeToken keeps the generic argument, so getType yields BaseData<Object> when
 * PolicyCheckCallback's response is parsed.
 */
package com.lorsator.emapp.activity;

import com.lorsator.emapp.po.BaseData;

import com.google.gson.reflect.TypeToken;

class PolicyTypeToken extends TypeToken<BaseData<Object>> {
    final PolicyCheckCallback policyCheckCallback;

    PolicyTypeToken(PolicyCheckCallback policyCheckCallback) {
        this.policyCheckCallback = policyCheckCallback;
    }
}
