package com.lorsator.emapp.activity;

import com.lorsator.emapp.po.BaseData;

import s6.a_2;

class PolicyTypeToken extends a_2<BaseData<Object>> {
    final PolicyCheckCallback policyCheckCallback;

    PolicyTypeToken(PolicyCheckCallback policyCheckCallback) {
        this.policyCheckCallback = policyCheckCallback;
    }
}
