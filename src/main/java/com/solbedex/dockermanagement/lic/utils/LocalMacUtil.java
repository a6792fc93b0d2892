/*
 * Finds a MAC address for the given local address and formats it as upper-case two-digit hex bytes
 * joined by hyphens.
 */
package com.solbedex.dockermanagement.lic.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class LocalMacUtil {

    /**
     * 取该地址所在网卡的 MAC 地址，形如 00-1A-2B-3C-4D-5E；
     * 地址属于回环口等没有 MAC 的网卡时，取第一块有 MAC 的网卡
     */
    public static String getLocalMac(InetAddress inetAddress) throws SocketException {
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);
        byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
        if (mac == null || mac.length == 0) {
            // The fallback scans interfaces in the order the platform lists them, skipping
            // loopback interfaces and those without a hardware address, so the result may belong
            // to a different interface than inetAddress.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] hardwareAddress = ni.getHardwareAddress();
                if (!ni.isLoopback() && hardwareAddress != null && hardwareAddress.length > 0) {
                    mac = hardwareAddress;
                    break;
                }
            }
        }
        if (mac == null) {
            // Reached only when the address's own interface has no MAC and the scan finds none
            // either.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            if (i != 0) {
                sb.append("-");
            }
            sb.append(String.format("%02X", mac[i]));
        }
        return sb.toString();
    }
}
