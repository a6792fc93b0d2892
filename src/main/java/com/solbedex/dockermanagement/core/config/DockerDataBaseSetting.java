/*
 * Keeps the JDBC URL template, user and root password for a tenant's MySQL container in static
 * fields that other code reads directly.
 */
package com.solbedex.dockermanagement.core.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 租户 MySQL 容器（all-product-mysql）的连接设置，{0} 为容器地址
 */
@Component
public class DockerDataBaseSetting {

    /**
     * The URL names no database, so a connection made from it is not bound to any schema.
     */
    public static String url = "jdbc:mysql://{0}:3306/?useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8&serverTimezone=Asia/Shanghai";

    public static String user = "root";

    /**
     * 取自配置 docker.database.password，DockerComposeService.containerDatabase 创建容器时以它为 MYSQL_ROOT_PASSWORD
     */
    public static String password = "<mysql-root-password>";

    /**
     * Spring calls this setter when it creates the bean, copying the property into the static
     * field. Static readers see the configured value only after that; before it, they get the
     * initializer value.
     */
    @Value("${docker.database.password}")
    public void setPassword(String password) {
        DockerDataBaseSetting.password = password;
    }
}
