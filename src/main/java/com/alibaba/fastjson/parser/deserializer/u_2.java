/*
 * Converts between JSON and the java.util Optional family in both directions. deserialze picks the
 * target by comparing the requested Type with OptionalInt, OptionalLong and OptionalDouble, and
 * treats every other type as a plain Optional. write chooses its branch from the runtime class of
 * the value. A null or absent value becomes an empty container when reading and JSON null when
 * writing.
 */
package com.alibaba.fastjson.parser.deserializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.util.TypeUtils;
import com.alibaba.fastjson.JSONException;

import java.lang.reflect.Type;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

/**
 * Optional序列化与反序列化器
 */
public class u_2 implements ObjectSerializer, ObjectDeserializer {
    public static u_2 instance = new u_2();

    public u_2() {
    }

    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // The comparison is by identity, so only these exact class objects match; a parameterized
        // type such as Optional<String> goes on to the generic branch below.
        if (type == OptionalInt.class) {
            // When the parse and cast give null, as they do for a JSON null, the empty form is
            // returned, because unboxing null into of() would throw.
            Integer intValue = TypeUtils.castToInt(parser.parseObject(Integer.class));
            if (intValue == null) {
                return (T) OptionalInt.empty();
            }
            return (T) OptionalInt.of(intValue);
        }
        if (type == OptionalLong.class) {
            Long longValue = TypeUtils.castToLong(parser.parseObject(Long.class));
            if (longValue == null) {
                return (T) OptionalLong.empty();
            }
            return (T) OptionalLong.of(longValue);
        }
        if (type == OptionalDouble.class) {
            Double doubleValue = TypeUtils.castToDouble(parser.parseObject(Double.class));
            if (doubleValue == null) {
                return (T) OptionalDouble.empty();
            }
            return (T) OptionalDouble.of(doubleValue);
        }
        // 兼容比如Optional<Object>/Optional<T> 或 Optional<String>这类场景
        Object value = parser.parseObject(TypeUtils.unwrapOptional(type));
        if (value == null) {
            return (T) Optional.empty();
        }
        return (T) Optional.of(value);
    }

    @Override
    public int getFastMatchToken() {
        return 12;
    }


    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName,          //
                      Type fieldType, int features) {

        if (object == null) {
            serializer.writeNull();
            return;
        }

        if (object instanceof Optional) {
            Optional optional = (Optional) object;
            // An empty Optional becomes null here and is then passed to serializer.write like any
            // present value.
            Object raw = optional.isPresent() ? optional.get() : null;
            serializer.write(raw);
            return;
        }

        if (object instanceof OptionalDouble) {
            OptionalDouble optional = (OptionalDouble) object;

            if (optional.isPresent()) {
                double value = optional.getAsDouble();
                serializer.write(value);
            } else {
                serializer.writeNull();
            }
            return;
        }

        if (object instanceof OptionalInt) {
            OptionalInt optional = (OptionalInt) object;

            if (optional.isPresent()) {
                int value = optional.getAsInt();
                // Int and long values go straight to the output writer; for example,
                // OptionalInt.of(5) writes 5 and OptionalInt.empty() writes null.
                serializer.out.writeInt(value);
            } else {
                serializer.writeNull();
            }
            return;
        }

        if (object instanceof OptionalLong) {
            OptionalLong optional = (OptionalLong) object;

            if (optional.isPresent()) {
                long value = optional.getAsLong();
                serializer.out.writeLong(value);
            } else {
                serializer.writeNull();
            }
            return;
        }

        // Any other type that reaches this serializer is rejected, and its class is put in the
        // message.
        throw new JSONException("not support optional : " + object.getClass());
    }
}
