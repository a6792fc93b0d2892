/*
 * Static registry of ProxyMapping objects in three groups (by domain, by path prefix, and a
 * default group), each with its own contains, put, get and toString methods. Because the maps are
 * static, every caller in the JVM sees the same entries.
 */
package com.solbedex.dockermanagement.proxy;

import java.util.HashMap;
import java.util.Map;

/**
 * 模块功能描述: 存储代理服务隔离组
 */
public class ProxyMappingGroup {


    /**
     * Sole key used by the default group: defaultContainsKey, defaultPut and defaultGet all ignore
     * their key argument, so the group holds at most one mapping and each defaultPut replaces it.
     */
    public static final String defaultKey = "default";
    /**
     * The domain and prefix groups use the caller's key as given, so lookups are exact,
     * case-sensitive string matches.
     */
    private static Map<String, ProxyMapping> domainGroup = new HashMap<>(16);
    private static Map<String, ProxyMapping> prefixGroup = new HashMap<>(16);
    private static Map<String, ProxyMapping> defaultGroup = new HashMap<>(16);

    public static boolean defaultContainsKey(String key) {
        return defaultGroup.containsKey(defaultKey);
    }

    public static boolean domainContainsKey(String key) {
        return domainGroup.containsKey(key);
    }

    public static boolean prefixContainsKey(String key) {
        return prefixGroup.containsKey(key);
    }


    public static void defaultPut(String key, ProxyMapping value) {
        defaultGroup.put(defaultKey, value);
    }

    public static void domainPut(String key, ProxyMapping value) {
        domainGroup.put(key, value);
    }

    public static void prefixPut(String key, ProxyMapping value) {
        prefixGroup.put(key, value);
    }


    public static ProxyMapping defaultGet(String key) {
        return defaultGroup.get(defaultKey);
    }

    public static ProxyMapping domainGet(String key) {
        return domainGroup.get(key);
    }

    public static ProxyMapping prefixGet(String key) {
        return prefixGroup.get(key);
    }

    public static String defaultGroupToString() {
        return defaultGroup.toString();
    }

    public static String prefixGroupToString() {
        return prefixGroup.toString();
    }

    public static String domainGroupToString() {
        return domainGroup.toString();
    }

}
