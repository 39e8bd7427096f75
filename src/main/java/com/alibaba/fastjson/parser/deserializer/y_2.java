/*
 * Acts as a field deserializer whose target is a slot in a container rather than a bean field.
 * Depending on the constructor, setValue puts the value into a map under a key, appends it to a
 * collection, or replaces a list element at an index. parseField does nothing, so setValue is the
 * only member that does work.
 */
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
    /**
     * Only the list constructor sets parser and a real index; the other two constructors leave
     * them at null and -1.
     */
    private final DefaultJSONParser parser;
    private final int index;
    private final List list;
    private final Object key;
    private final Map map;
    private final Collection collection;

    public y_2(DefaultJSONParser parser, List list, int index) {
        super(null, null);
        this.parser = parser;
        this.index = index;
        this.list = list;
        this.key = null;
        this.map = null;
        this.collection = null;
    }

    public y_2(Collection collection){
        super(null, null);
        this.parser = null;
        this.index = -1;
        this.list = null;
        this.key = null;
        this.map = null;
        this.collection = collection;
    }

    public y_2(Map map,Object key){
        super(null, null);
        this.parser = null;
        this.index = -1;
        this.list = null;
        this.key = key;
        this.map = map;
        this.collection = null;
    }

    @Override
    public void parseField(DefaultJSONParser parser, Object object, Type fieldType, Map<String, Object> otherFieldValues) {}

    @SuppressWarnings("unchecked")
    @Override
    public void setValue(Object object, Object value) {
        // The map is checked before the collection, and the list branch runs only when both are
        // null, which is true only for the list constructor.
        if (map != null) {
            map.put(key, value);
            return;
        }

        if (collection != null) {
            collection.add(value);
            return;
        }

        // When the list is a JSONArray with a related array, the value is also copied into that
        // array at the same index. It is first cast to the component type with the parser's config
        // when a component type is known. For example, index 2 sets element 2 of an array of
        // length 3 but leaves an array of length 2 unchanged.
        list.set(index, value); // array
        // 如果list是ArrayBackedList，则需要把list中对应的数组中的值进行设置
        if (list instanceof JSONArray) {
            JSONArray arrayBackedList = (JSONArray) list;
            Object srcArray = arrayBackedList.getRelatedArray(); //数组
            if (srcArray == null) {
                return;
            }

            if (Array.getLength(srcArray) > index) {
                Object copyValue;
                if (arrayBackedList.getComponentType() != null) {
                    copyValue = TypeUtils.cast(value, arrayBackedList.getComponentType(), parser.getConfig());
                } else {
                    copyValue = value;
                }
                Array.set(srcArray, index, copyValue);
            }
        }
    }
}
