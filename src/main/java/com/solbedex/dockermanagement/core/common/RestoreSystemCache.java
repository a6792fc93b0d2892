/*
 * Tracks restore progress per key in static maps as completed units over total units times 100,
 * capped at 100, with endProgress setting 100 regardless of the counters. initProgress must come
 * before updateProgress for a key, since the counters are read back and unboxed without a null
 * check.
 */
package com.solbedex.dockermanagement.core.common;

import java.util.LinkedHashMap;

public class RestoreSystemCache {
    private static LinkedHashMap<String, Double> PROGRESS = new LinkedHashMap<>();
    private static LinkedHashMap<String, Integer> WORK_DONE = new LinkedHashMap<>();
    private static LinkedHashMap<String, Integer> TOTAL_WORK = new LinkedHashMap<>();
    public static void initProgress(String key, int totalWork) {
        putProgress(key, 0D);
        putTotalWork(key, totalWork);
        putWorkDone(key, 0);
        System.out.println(totalWork);
    }
    /**
     * Leaves WORK_DONE and TOTAL_WORK untouched, so a later updateProgress for the key would again
     * report the counter ratio.
     */
    public static void endProgress(String key) {
        putProgress(key, 100D);
    }
    public static void updateProgress(String key) {
        Integer workDone = getWorkDone(key);
        workDone = workDone + 1;
        putWorkDone(key, workDone);
        Integer totalWork = getTotalWork(key);
        // E.g. totalWork 22 with 11 completed units gives 50.0.
        double progress = workDone / (double) totalWork * 100;
        if (progress > 100) progress = 100;
        putProgress(key, progress);
        System.out.println(totalWork);
        System.out.println(workDone);
        System.out.println(getProgress(key));
    }
    private static void putProgress(String key, Double progress) {
        PROGRESS.put(key, progress);
    }
    public static Double getProgress(String key) {
        // Unlike the backup cache, an unknown key reads as 0, so revertSystem treats a tenant that
        // never restored as idle.
        if (!PROGRESS.containsKey(key)) {
            return 0D;
        }
        return PROGRESS.get(key);
    }
    private static void putWorkDone(String key, Integer workDone) {
        WORK_DONE.put(key, workDone);
    }
    private static Integer getWorkDone(String key) {
        return WORK_DONE.get(key);
    }
    private static void putTotalWork(String key, Integer totalWork) {
        TOTAL_WORK.put(key, totalWork);
    }
    private static Integer getTotalWork(String key) {
        return TOTAL_WORK.get(key);
    }
}
