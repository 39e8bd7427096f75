package com.alibaba.fastjson.parser.deserializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;

import java.lang.reflect.Type;

/**
 * 反序列化接口
 *
 */
public interface t_2 {
    /**
     * 真正反序列化的逻辑都放在这里做
     * @param parser 解析器
     * @param clazz 类对象
     * @param feildName 字段名
     */
    <T> T deserialze(DefaultJSONParser parser, Type clazz, Object feildName);

    /**
     * 获取当前序列化器对应的json字符串token
     */
    int getFastMatchToken();
}
