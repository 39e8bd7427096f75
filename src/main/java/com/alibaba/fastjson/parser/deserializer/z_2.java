/*
 * Turns a value the parser has already read into a java.sql.Date, or into a Timestamp when the
 * timestamp flag is set. Dates, BigDecimals and other Numbers are taken as epoch milliseconds.
 * Strings are tried as ISO 8601 first, then with the parser's DateFormat, then as a plain long.
 * instance_timestamp sends every value through castTimestamp.
 */
package com.alibaba.fastjson.parser.deserializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONScanner;
import com.alibaba.fastjson.util.TypeUtils;
import com.alibaba.fastjson.JSONException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import com.alibaba.fastjson.JSON;

/**
 * java.sql.Date反系列化器
 *
 */
public class z_2 extends AbstractDateDeserializer {
    public final static z_2 instance  = new z_2();
    public final static z_2 instance_timestamp = new z_2(true);


    /**
     * Fixed at construction and read on every cast, so a given instance always returns the same
     * result type.
     */
    private boolean timestamp = false;

    @Override
    protected <T> T cast(DefaultJSONParser parser, Type clazz, Object fieldName, Object val) {
        if (timestamp) {
            return castTimestamp(parser, clazz, fieldName, val);
        }

        if (val == null) {
            return null;
        }

        if (val instanceof java.util.Date) {
            return (T) new java.sql.Date(((java.util.Date) val).getTime());
        }

        // BigDecimal is also a Number, so this check has to come before the Number branch for
        // TypeUtils.longValue to be used.
        if (val instanceof BigDecimal) {
            return (T) new java.sql.Date(TypeUtils.longValue((BigDecimal) val));
        }

        if (val instanceof Number) {
            return (T) new java.sql.Date(((Number) val).longValue());
        }

        if (val instanceof String) {
            String strVal = (String) val;
            // An empty string gives null rather than an error.
            if (strVal.length() == 0) {
                return null;
            }

            // The scanner is closed in the finally block on every exit, including a
            // NumberFormatException thrown by Long.parseLong when nothing else matched.
            JSONScanner dateLexer = new JSONScanner(strVal);
            try {
                if (dateLexer.scanISO8601DateIfMatch()) {
                    long longVal = dateLexer.getCalendar().getTimeInMillis();
                    return (T) new java.sql.Date(longVal);
                }

                DateFormat dateFormat = parser.getDateFormat();
                // A ParseException is swallowed so the long fallback runs; for example, "1500"
                // under a pattern with separators becomes 1500 milliseconds after the epoch.
                try {
                    java.util.Date dateOrigin = dateFormat.parse(strVal);
                    return (T) new java.sql.Date(dateOrigin.getTime());
                } catch (ParseException e) {
                    // skip
                }

                // 尝试使用long解析
                long longVal = Long.parseLong(strVal);
                return (T) new java.sql.Date(longVal);

            } finally {
                dateLexer.close();
            }
        }

        throw new JSONException("parse error : " + val);
    }

    public z_2(){

    }

    public z_2(boolean timestamp){
        this.timestamp = true;
    }

    protected <T> T castTimestamp(DefaultJSONParser parser, Type clazz, Object fieldName, Object val) {
        if (val == null) {
            return null;
        }

        if (val instanceof java.util.Date) {
            return (T) new Timestamp(((java.util.Date) val).getTime());
        }

        if (val instanceof BigDecimal) {
            return (T) new Timestamp(TypeUtils.longValue((BigDecimal) val));
        }

        if (val instanceof Number) {
            return (T) new Timestamp(((Number) val).longValue());
        }

        if (val instanceof String) {
            String strVal = (String) val;
            if (strVal.length() == 0) {
                return null;
            }

            JSONScanner dateLexer = new JSONScanner(strVal);
            try {
                DateFormat dateFormat;
                // Matches text laid out as yyyy-MM-dd HH:mm:ss followed by a dot and a fraction,
                // checked at positions 4, 7, 10, 13, 16 and 19.
                if (strVal.length() > 19 && strVal.charAt(4) == '-' && strVal.charAt(7) == '-' && strVal.charAt(10) == ' ' && strVal.charAt(13) == ':' && strVal.charAt(16) == ':'
                        && strVal.charAt(19) == '.') {
                    String format = parser.getDateFomartPattern();
                    // The pattern is compared by reference with JSON.DEFFAULT_DATE_FORMAT, so only
                    // that exact object qualifies. When it does and the lengths differ,
                    // Timestamp.valueOf parses the text directly and keeps the fractional seconds.
                    if (format.length() != strVal.length() && format == JSON.DEFFAULT_DATE_FORMAT) {
                        return (T) Timestamp.valueOf(strVal);
                    }
                }
                // Otherwise the same order as in cast applies, ISO 8601, then DateFormat, then
                // long, but the result is a Timestamp.
                if(dateLexer.scanISO8601DateIfMatch(false)){
                    return (T) new Timestamp(dateLexer.getCalendar().getTimeInMillis());
                }else{
                    dateFormat = parser.getDateFormat();
                }

                try {
                    java.util.Date dateApt = dateFormat.parse(strVal);
                    return (T) new Timestamp(dateApt.getTime());
                } catch (ParseException e) {
                    // skip
                }

                // 尝试使用long解析
                long longVal = Long.parseLong(strVal);
                return (T) new Timestamp(longVal);

            } finally {
                dateLexer.close();
            }
        }

        throw new JSONException("parse error");
    }

    @Override
    public int getFastMatchToken() {
        return 2;
    }
}
