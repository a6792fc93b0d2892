/*
 * Holds one container's stats snapshot. The custom constructor is the one DockerStatsSnapshot
 * calls. It also builds a readable summary and checks outbound connectivity by running ping inside
 * the container. Building an instance therefore blocks on an external docker exec. Lombok supplies
 * the accessors and an all-fields constructor.
 */
package com.solbedex.dockermanagement.tools;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ContainerStatsVo {
    private String containerId;
    private String containerName;
    private double cpuPercent;
    private long memoryUsage;
    private long memoryLimit;
    private double memoryPercent;
    /**
     * detail is fixed at construction, so later setter calls on the memory or CPU fields do not
     * change it.
     */
    private final String detail;
    private String networkTraffic;
    private boolean networkOk;         // true=通 false=不通
    private boolean probeCurrentAccess; // true=端口可访问, false=不可访问

    public ContainerStatsVo(String containerId, String containerName,
                              double cpuPercent, long memoryUsage, long memoryLimit, double memoryPercent, String networkTraffic, boolean probeCurrentAccess) {
        this.containerId = containerId;
        this.containerName = containerName;
        this.cpuPercent = cpuPercent;
        this.memoryUsage = memoryUsage;
        this.memoryLimit = memoryLimit;
        this.memoryPercent = memoryPercent;
        this.networkTraffic = networkTraffic;
        // Example: usage 256 MB, limit 1 GB, 25.0 percent memory and 2.5 percent CPU give "内存:
        // 256.0 MB / 1.0 GB (25.0%) | CPU: 2.50%".
        this.detail = String.format("内存: %s / %s (%.1f%%) | CPU: %.2f%%",
                formatBytes(memoryUsage), formatBytes(memoryLimit), memoryPercent, cpuPercent);
        // This needs a docker CLI on this JVM's host, and a container with ping installed.
        this.networkOk = checkPingInContainer(containerName);
        this.probeCurrentAccess = probeCurrentAccess;
    }

    private boolean checkPingInContainer(String containerName) {
        try {
            Process p = Runtime.getRuntime()
                    .exec(new String[]{
                            "docker", "exec", containerName,
                            "ping", "-c", "2", "-W", "2", "8.8.8.8"
                    });
            // waitFor blocks until ping finishes. An exit code of 0 means a reply arrived. Any
            // exception, such as docker not being found, yields false.
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The thresholds step by 1024. Examples: 1023 gives "1023 B", 1536 gives "1.5 KB", and
     * 3221225472 gives "3.0 GB".
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
