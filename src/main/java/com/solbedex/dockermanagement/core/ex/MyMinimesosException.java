package com.solbedex.dockermanagement.core.ex;

public class MyMinimesosException extends InterruptedException {
    /**
     * 异常
     * 问题：
     * java.lang.InterruptedException: Timeout waiting for agent [3677c8e5-c514-46de-9b4b-866adfda5c8e-S35]
     * 	at com.containersolutions.minimesos.mesos.MesosCluster.waitForAgent(MesosCluster.java:199)
     * 改造：
     * getMessage()只打印Timeout那一串异常打印，客户端接收时没有异常的堆栈异常打印，导致更难排查异常，所以增加此类
     * @param message 异常信息，"Timeout waiting for agent [...]"
     * @param e 异常信息，"java.lang.InterruptedException: Timeout waiting for agent [...]"
     */
    public MyMinimesosException(String message, InterruptedException e) {
        super(message);
        setStackTrace(e.getStackTrace());
    }
}
