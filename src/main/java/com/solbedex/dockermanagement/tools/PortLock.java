/*
 * Checks whether ports can be bound by opening a server socket on each one and closing it at once.
 */
package com.solbedex.dockermanagement.tools;

import java.io.IOException;
import java.net.ServerSocket;

public class PortLock {

    private static final int LOCK_PORT = 8081;

    /**
     * 检查多个端口是否均可绑定
     * @param ports
     * @return true 端口均可用  false 有端口被占用
     */
    public static boolean tryLock(int... ports) {
        for (int port: ports){
            try (ServerSocket ignored = new ServerSocket(port)) {
            } catch (IOException e) {
                // Stops at the first port that cannot be bound; an empty argument list returns
                // true.
                return false;
            }
        }
        return true;
    }
}
