/*
 * Deserializes into PropertyProcessable beans. Each call creates a new instance of the class given
 * to the constructor, using its no-argument constructor, and lets the parser fill it through
 * parse(bean, fieldName). The Type argument is not used, and a failure to create the instance
 * becomes a JSONException.
 */
package com.alibaba.fastjson.parser.deserializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.JSONException;

import java.lang.reflect.Type;

public class x_2 implements ObjectDeserializer {
    public final Class<PropertyProcessable> type;

    public x_2(Class<PropertyProcessable> beanClass) {
        this.type = beanClass;
    }

    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object feildName) {
        PropertyProcessable bean;
        try {
            bean = this.type.newInstance();
        } catch (Exception e) {
            throw new JSONException("craete instance error");
        }
        return (T) parser.parse(bean, feildName);
    }

    public int getFastMatchToken() {
        return 12;
    }

}
