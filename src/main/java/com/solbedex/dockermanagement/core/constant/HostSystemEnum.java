package com.solbedex.dockermanagement.core.constant;

/**
 * 主机的操作系统
 */
public enum HostSystemEnum {
    ;
}
