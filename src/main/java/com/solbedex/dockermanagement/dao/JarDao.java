/*
 * Tracks three known jar files in a shared static list of maps and refreshes their status by
 * running shell commands. list() runs jps once to mark which jars are running, then runs stat for
 * each jar to mark whether its file is present, updating and returning the same list.
 */
package com.solbedex.dockermanagement.dao;

import com.solbedex.dockermanagement.core.util.RuntimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JarDao {

    /**
     * Shared and mutable: list() updates these entries in place and returns this same instance, so
     * every caller sees the latest refresh.
     */
    public static List<Map<String, Object>> jarList = new ArrayList<>();

    static {
        Map<String, Object> jar1 = new HashMap<>(2);
        Map<String, Object> jar2 = new HashMap<>(2);
        Map<String, Object> jar3 = new HashMap<>(2);
        jar1.put("id", 1);
        jar2.put("id", 2);
        jar3.put("id", 3);
        jar1.put("code", "ServiceManagement.jar");
        jar2.put("code", "ServiceProxy.jar");
        jar3.put("code", "ServiceTool.jar");
        jar1.put("name", "管理模块");
        jar2.put("name", "代理模块");
        jar3.put("name", "工具模块");
        jar1.put("exist", false);
        jar2.put("exist", false);
        jar3.put("exist", false);
        jar1.put("stats", false);
        jar2.put("stats", false);
        jar3.put("stats", false);
        jarList.add(jar1);
        jarList.add(jar2);
        jarList.add(jar3);
    }

    public static List<Map<String, Object>> list() throws IOException, InterruptedException {
        // jps -vl
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec("jps -vl");
        String jpsOutput = RuntimeUtil.response(process).trim();
        process.waitFor();
        for (Map<String, Object> map : jarList) {
            try {
                String code = (String) map.get("code");
                // "stats" is true when the jar's file name appears anywhere in the jps -vl output,
                // which lists running JVMs with their jar paths and arguments.
                map.put("stats", jpsOutput.contains(code));
                String cmd = "stat /java/javafilestoragepath/" + code;
                Process statProcess = runtime.exec(cmd);
                String statOutput = RuntimeUtil.response(statProcess).trim();
                // "exist" depends only on the stat output text containing "Uid".
                map.put("exist", statOutput.contains("Uid"));
                statProcess.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return jarList;
    }

}
