/*
 * Static helpers. Two of them map a tenant to its Docker network name and read a container's IP
 * from docker-java's network map; getIpAddress reuses getDefaultNetwork to build the tenant key.
 * The others print host details and system CPU load to stdout. main only prints the host details.
 */
package com.solbedex.dockermanagement.tools;

import com.github.dockerjava.api.model.ContainerNetwork;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.Map;

public class CommonUtils {

    /**
     * The shared network name. Every other tenant's network name is this name prefixed with the
     * tenant id and a dash.
     */
    private static final String DEFAULT_NETWORK_NAME = "solbedex-network";

    public static void main(String[] args) {
        printLocalHostInfo();
    }

    /**
     * Examples: "kpl" gives "solbedex-network", "t1" gives "t1-solbedex-network", and a
     * null tenantId gives "null-solbedex-network".
     */
    public static String getDefaultNetwork(String tenantId) {
        // 指定租户固定使用 solbedex-network，其他租户使用 租户id-solbedex-network
        boolean sharedNetwork = "meige".equals(tenantId);
        // equals is called on the literal, so a null tenantId does not throw.
        sharedNetwork |= "kpl".equals(tenantId);
        return sharedNetwork ? DEFAULT_NETWORK_NAME : tenantId + "-" + DEFAULT_NETWORK_NAME;
    }

    /*
    网络层
    不同租户均由网络名称进行区分，通过 docker network 管理。
    优先取 solbedex-network 中的 ip，其次取租户网络中的 ip，都没有则返回 null
     */
    public static String getIpAddress(Map<String, ContainerNetwork> networks, String tenantId) {
        // The shared network wins even if the container is also on its tenant network. For a
        // shared tenant, both checks look up the same key. networks must not be null, and the
        // returned IP may itself be null.
        if (networks.containsKey(DEFAULT_NETWORK_NAME)) {
            ContainerNetwork containerNetwork = networks.get(DEFAULT_NETWORK_NAME);
            return containerNetwork.getIpAddress();
        } else if (networks.containsKey(getDefaultNetwork(tenantId))) {
            ContainerNetwork containerNetwork = networks.get(getDefaultNetwork(tenantId));
            return containerNetwork.getIpAddress();
        }
        return null;
    }

    /**
     * If InetAddress.getLocalHost throws, the exception is printed and none of the lines are
     * printed.
     */
    public static void printLocalHostInfo() {
        try {
            // 获取本地主机信息
            InetAddress ip = InetAddress.getLocalHost();

            // 获取主机名
            String localName = ip.getHostName();

            // 获取主机系统信息
            String osName = System.getProperty("os.name");

            // 获取当前用户
            String userName = System.getProperty("user.name");

            //获取系统版本
            String osVersion = System.getProperty("os.version");

            //获取系统架构
            String osArch = System.getProperty("os.arch");

            // 输出结果
            System.out.println("当前用户：" + userName);
            System.out.println("主机名称：" + localName);
            System.out.println("主机系统：" + osName);
            System.out.println("系统版本：" + osVersion);
            System.out.println("系统架构：" + osArch);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String CpuUsages() {
        OperatingSystemMXBean osBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // getSystemCpuLoad gives a fraction from 0 to 1, or a negative value when unavailable.
        // Example: 0.25 prints "CPU Load: 25.0%" and returns "0.25".
        double cpuLoad = osBean.getSystemCpuLoad();
        System.out.println("CPU Load: " + cpuLoad * 100 + "%");
        return String.valueOf(cpuLoad);
    }
}
