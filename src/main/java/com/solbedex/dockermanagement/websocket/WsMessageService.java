package com.solbedex.dockermanagement.websocket;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * websocket 推送：向所有已连接的客户端广播
 */
@Component
@ServerEndpoint("/websocket")
public class WsMessageService {

    private static final Logger log = LoggerFactory.getLogger(WsMessageService.class);

    private static final CopyOnWriteArraySet<Session> SESSIONS = new CopyOnWriteArraySet<>();

    @OnOpen
    public void onOpen(Session session) {
        SESSIONS.add(session);
        log.info("websocket 连接，当前 {} 个", SESSIONS.size());
    }

    @OnClose
    public void onClose(Session session) {
        SESSIONS.remove(session);
    }

    @OnError
    public void onError(Session session, Throwable error) {
        SESSIONS.remove(session);
        log.warn("websocket 异常: {}", error.getMessage());
    }

    /**
     * 推送 {"type": type, "data": data}
     */
    public static void sendMessage(String type, Object data) {
        JSONObject message = new JSONObject(true);
        message.put("type", type);
        message.put("data", data);
        sendAllMessage(message.toJSONString());
    }

    public static void sendAllMessage(String message) {
        for (Session session : SESSIONS) {
            if (!session.isOpen()) {
                SESSIONS.remove(session);
                continue;
            }
            try {
                synchronized (session) {
                    session.getBasicRemote().sendText(message);
                }
            } catch (IOException e) {
                log.warn("websocket 发送失败: {}", e.getMessage());
            }
        }
    }
}
