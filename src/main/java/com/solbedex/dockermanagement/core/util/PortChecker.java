/*
 * Reports a port as busy whenever PortLock.tryLock on it returns false.
 */
package com.solbedex.dockermanagement.core.util;

import com.solbedex.dockermanagement.tools.PortLock;

public class PortChecker {

    public static boolean isPortInUse(int port) {
        return !PortLock.tryLock(port);
    }
}
