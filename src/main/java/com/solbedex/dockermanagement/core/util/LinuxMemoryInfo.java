/*
 * Converts between megabytes and bytes and reads the host's total physical memory through the
 * JDK's com.sun management bean. main is a standalone check that runs "free -m" and prints each
 * field of its Mem: row.
 */
package com.solbedex.dockermanagement.core.util;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;

public class LinuxMemoryInfo {

    public static long mbToBytes(long mb) {
        // For example, 2 MB gives 2,097,152 bytes.
        return mb * 1024 * 1024; // 1 MB = 1024 * 1024 bytes
    }

    public static long bytesToMb(long bytes) {
        // Integer division truncates, so 1,572,864 bytes (1.5 MB) gives 1.
        return bytes / 1024 / 1024;
    }

    /**
     * 获取本机物理内存总量
     *
     * @return 字节数
     */
    public static long getLinuxBytes() {
        // The cast needs the com.sun.management variant of the bean, which adds
        // getTotalPhysicalMemorySize to the standard interface.
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // 获取本机总内存
        long totalMemory = osBean.getTotalPhysicalMemorySize();
        return totalMemory;
    }

    public static void main(String[] args) {
        try {
            Process process = Runtime.getRuntime().exec("free -m");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                if (line.startsWith("Mem:")) {
                    // Splitting on runs of whitespace puts the "Mem:" label at index 0, so the
                    // seven values start at index 1. A row with fewer than eight fields is only
                    // echoed raw.
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 8) {
                        System.out.println("Total Memory: " + parts[1] + " MB");
                        System.out.println("Used Memory: " + parts[2] + " MB");
                        System.out.println("Free Memory: " + parts[3] + " MB");
                        System.out.println("Shared Memory: " + parts[4] + " MB");
                        System.out.println("Buffers: " + parts[5] + " MB");
                        System.out.println("Cached Memory: " + parts[6] + " MB");
                        System.out.println("Available Memory: " + parts[7] + " MB");
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
