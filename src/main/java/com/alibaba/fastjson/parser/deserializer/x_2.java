package com.alibaba.fastjson.parser.deserializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import json.DeserializeException;

import java.lang.reflect.Type;

public class x_2 implements t_2 {
    public final Class<w_2> a;

    public x_2(Class<w_2> beanClass) {
        this.a = beanClass;
    }

    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object feildName) {
        w_2 bean;
        try {
            bean = a.newInstance();
        } catch (Exception e) {
            throw new DeserializeException("craete instance error");
        }
        return (T) parser.parse(bean, feildName);
    }

    public int getFastMatchToken() {
        return 12;
    }

}
