package com.solbedex.dockermanagement.core.config;

/**
 * 租户 MySQL 容器（all-product-mysql）的连接设置，{0} 为容器地址
 */
public class DockerDataBaseSetting {

    public static String url = "jdbc:mysql://{0}:3306/?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8&serverTimezone=Asia/Shanghai";

    public static String user = "root";

    /**
     * 与 DockerComposeService.containerDatabase 创建容器时的 MYSQL_ROOT_PASSWORD 相同
     */
    public static String password = "<mysql-root-password>";
}
