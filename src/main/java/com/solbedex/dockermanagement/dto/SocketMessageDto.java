/*
 * Lombok @Data generates accessors, equals, hashCode and toString for these fields.
 */
package com.solbedex.dockermanagement.dto;

import lombok.Data;

/**
 * websocket 推送消息
 */
@Data
public class SocketMessageDto {

    private String type;

    private String tenantId;

    private Object data;
}
