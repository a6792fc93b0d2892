/*
 * Reports the host OS: Windows if os.name starts with "windows" in any case, and any other system
 * as Linux.
 */
package com.solbedex.dockermanagement.core.constant;

/**
 * 主机的操作系统
 */
public enum HostSystemEnum {
    Linux,
    Windows;

    public static HostSystemEnum current() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows") ? Windows : Linux;
    }
}
