/*
 * Thin fastjson wrappers that serialize any object to a JSON string, or parse JSON into a Map
 * typed by the given key and value classes.
 */
package com.solbedex.dockermanagement.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

public class JsonUtil {

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <K, V> Map<K, V> toMap(String json, Class<K> keyClass, Class<V> valueClass) {
        return JSON.parseObject(json, new TypeReference<Map<K, V>>(keyClass, valueClass) {
        });
    }
}
