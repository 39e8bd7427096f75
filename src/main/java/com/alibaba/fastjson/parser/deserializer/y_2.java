package com.alibaba.fastjson.parser.deserializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.util.TypeUtils;
import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 字段解析， 把数组类型的字段设置到数组中进去
 */
public final class y_2 extends FieldDeserializer {
    private final DefaultJSONParser e;
    private final int c;
    private final List d;
    private final Object f;
    private final Map g;
    private final Collection h;

    public y_2(DefaultJSONParser parser, List list, int index) {
        super(null, null);
        this.e = parser;
        this.c = index;
        this.d = list;
        this.f = null;
        this.g = null;
        this.h = null;
    }

    public y_2(Collection collection){
        super(null, null);
        this.e = null;
        this.c = -1;
        this.d = null;
        this.f = null;
        this.g = null;
        this.h = collection;
    }

    public y_2(Map map,Object key){
        super(null, null);
        this.e = null;
        this.c = -1;
        this.d = null;
        this.f = key;
        this.g = map;
        this.h = null;
    }

    @Override
    public void parseField(DefaultJSONParser parser, Object object, Type fieldType, Map<String, Object> otherFieldValues) {}

    @SuppressWarnings("unchecked")
    @Override
    public void setValue(Object object, Object value) {
        if (g != null) {
            g.put(f, value);
            return;
        }

        if (h != null) {
            h.add(value);
            return;
        }

        d.set(c, value); // array
        // 如果list是ArrayBackedList，则需要把list中对应的数组中的值进行设置
        if (d instanceof JSONArray) {
            JSONArray arrayBackedList = (JSONArray) d;
            Object srcArray = arrayBackedList.getRelatedArray(); //数组
            if (srcArray == null) {
                return;
            }

            if (Array.getLength(srcArray) > c) {
                Object copyValue;
                if (arrayBackedList.getComponentType() != null) {
                    copyValue = TypeUtils.cast(value, arrayBackedList.getComponentType(), e.getConfig());
                } else {
                    copyValue = value;
                }
                Array.set(srcArray, c, copyValue);
            }
        }
    }
}
