/*
 * Spring configuration that supplies a single bean wiring the standard Java WebSocket API into the
 * application context.
 */
package com.solbedex.dockermanagement.websocket;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * Registers the @ServerEndpoint classes (WsMessageService) with the servlet container.
 */
@Configuration
public class WebSocketConfig {

    @Bean
    public ServerEndpointExporter serverEndpointExporter() {
        // The exporter hooks into startup and registers endpoints with the container's
        // ServerContainer; without it, endpoint annotations alone do nothing in an embedded
        // server.
        return new ServerEndpointExporter();
    }
}
