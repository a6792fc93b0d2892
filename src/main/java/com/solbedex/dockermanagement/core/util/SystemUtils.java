/*
 * Both methods read HostSystemEnum.current(): isLinux compares it with the Linux constant, and
 * getOsType returns its enum name.
 */
package com.solbedex.dockermanagement.core.util;

import com.solbedex.dockermanagement.core.constant.HostSystemEnum;

public class SystemUtils {

    public static boolean isLinux() {
        return HostSystemEnum.Linux == HostSystemEnum.current();
    }

    /**
     * 主机操作系统名，作为 DockerVerificationDeploy 实现的 bean 名后缀
     */
    public static String getOsType() {
        return HostSystemEnum.current().name();
    }
}
