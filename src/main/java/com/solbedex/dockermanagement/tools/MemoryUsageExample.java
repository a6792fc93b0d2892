/*
 * Prints the JVM's used heap as a percentage of its maximum heap.
 */
package com.solbedex.dockermanagement.tools;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class MemoryUsageExample {

    public static void main(String[] args) {
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();

        // Example: 64 MB used of a 256 MB max prints 25.0. getMax returns -1 when the maximum is
        // undefined, which gives a negative percentage.
        long totalMemory = heapMemoryUsage.getMax();
        long usedMemory = heapMemoryUsage.getUsed();
        double memoryUsagePercent = ((double) usedMemory / totalMemory) * 100;

        System.out.println("Memory Usage: " + memoryUsagePercent + "%");
    }
}
