/*
 * Holds two registry path constants and a shared, mutable current path that starts at the public
 * one. It also maps each constant to its environment label, and setPath switches the current path
 * between the two.
 */
package com.solbedex.dockermanagement.core.constant;

import java.util.HashMap;
import java.util.Map;

public class PathMapping {
    public static final String pathTest = "registrytest.demo-corp.example/";             // 测试环境
    public static final String pathPublic = "registry.demo-corp.example:86/"; // 公共环境
    // path公共镜像仓库路径变量，默认为公共环境
    public static String path = pathPublic;
    /**
     * getEnvironment is a plain lookup here, so any url other than the two constants gives null.
     */
    private static Map<String, String> urlMap = new HashMap<String, String>() {
        {
            put(pathTest, "测试环境");
            put(pathPublic, "公共环境");
        }
    };

    /**
     * 意义：根据url获取环境
     * @param url，公共镜像仓库请求路径
     * @return 环境
     */
    public static String getEnvironment(String url){
        return urlMap.get(url);
    }

    /**
     * 意义：简单获取公共镜像仓库路径的值
     * @return path公共镜像仓库路径变量；默认为公共环境公共镜像仓库路径变量
     */
    public static String getPath() {
        return path;
    }

    /**
     * 意义：在公共镜像仓库路径的测试环境与公共环境之间变换切换
     * @param oldPath
     */
    public static void setPath(String oldPath) {
        // Toggles from the argument, not from the current path: passing pathTest sets pathPublic
        // and the reverse. Any other string leaves path unchanged, and null throws
        // NullPointerException.
        if (oldPath.equals(pathTest)) {
            path = pathPublic;
        } else if (oldPath.equals(pathPublic)) {
            path = pathTest;
        }
    }
}
