package com.lorsator.emapp.communication.bean;

/**
 * 公共类，保存一对对象
 *
 * @param <F> 第一个
 * @param <S> 第二个
 */
public class Pair<F, S> {
    public final F callback;
    public final S client;

    /**
     * The first value is stored in callback and the second in client. Neither can be reassigned.
     */
    public Pair(F f, S s) {
        this.callback = f;
        this.client = s;
    }
}
