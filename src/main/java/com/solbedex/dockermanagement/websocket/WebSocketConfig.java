package com.solbedex.dockermanagement.websocket;

/**
 * Has no annotations or members, so Spring registers nothing from it.
 */
public class WebSocketConfig {

}
