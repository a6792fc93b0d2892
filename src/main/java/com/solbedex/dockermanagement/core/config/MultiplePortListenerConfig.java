/*
 * Adds Tomcat connectors so the embedded server also listens on each LOCK_PORT entry besides its
 * own configured port.
 */
package com.solbedex.dockermanagement.core.config;

import java.net.InetAddress;

import org.apache.catalina.connector.Connector;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Configuration;

/**
 * 程序监听的全部端口：server.port 之外的端口各加一个 Tomcat 连接器
 */
@Configuration
public class MultiplePortListenerConfig implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

    /**
     * 8080 管理端，80 租户域名代理
     */
    public static final int[] LOCK_PORT = {8080, 80};

    /**
     * Read only for server.address, so the extra connectors bind to the same interface as the main
     * one.
     */
    private final ServerProperties serverProperties;

    public MultiplePortListenerConfig(ServerProperties serverProperties) {
        this.serverProperties = serverProperties;
    }

    @Override
    public void customize(TomcatServletWebServerFactory factory) {
        InetAddress address = serverProperties.getAddress();
        for (int port : LOCK_PORT) {
            // Skips the port the factory already uses so it is not bound twice. With server.port
            // 8080 only a connector for 80 is added; with 9000, connectors for both 8080 and 80
            // are added.
            if (port == factory.getPort()) {
                continue;
            }
            Connector connector = new Connector(TomcatServletWebServerFactory.DEFAULT_PROTOCOL);
            connector.setPort(port);
            // With no server.address set, the connector keeps Tomcat's default of listening on all
            // interfaces.
            if (address != null) {
                connector.setProperty("address", address.getHostAddress());
            }
            factory.addAdditionalTomcatConnectors(connector);
        }
    }
}
