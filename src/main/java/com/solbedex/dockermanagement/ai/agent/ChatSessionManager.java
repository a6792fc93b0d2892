/*
 * Keeps chat sessions in memory in a concurrent map keyed by generated id. It lists them
 * newest-updated first and, after each create, removes the least recently updated sessions beyond
 * 200. Lookup is by id alone; the tenant is only stored on the session.
 */
package com.solbedex.dockermanagement.ai.agent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 会话管理器：内存级会话的创建、获取、列举，带数量上限淘汰（超过上限按最近更新时间淘汰最旧）。
 */
@Component
public class ChatSessionManager {

    private static final int MAX_SESSIONS = 200;

    private final Map<String, ChatSession> sessions = new ConcurrentHashMap<>();

    public ChatSession create(String tenantId) {
        // The id is "s", then the current milliseconds, then the 32 hex characters of a UUID
        // without hyphens.
        String id = "s" + System.currentTimeMillis() + UUID.randomUUID().toString().replace("-", "");
        ChatSession session = new ChatSession(id, tenantId);
        sessions.put(id, session);
        // Eviction runs after the insert, so the new session counts toward the limit. Because it
        // was just created, its updatedAt is normally the latest.
        evictIfNeeded();
        return session;
    }

    public ChatSession get(String id) {
        return id == null ? null : sessions.get(id);
    }

    /** 全部会话按更新时间倒序 */
    public List<ChatSession> list() {
        List<ChatSession> list = new ArrayList<>(sessions.values());
        list.sort(Comparator.comparingLong(ChatSession::getUpdatedAt).reversed());
        return list;
    }

    private void evictIfNeeded() {
        if (sessions.size() <= MAX_SESSIONS) {
            return;
        }
        List<ChatSession> all = new ArrayList<>(sessions.values());
        all.sort(Comparator.comparingLong(ChatSession::getUpdatedAt));
        // Example: at 201 sessions one is removed, namely the one with the smallest updatedAt in
        // the sorted copy.
        int toRemove = sessions.size() - MAX_SESSIONS;
        for (int i = 0; i < toRemove; i++) {
            sessions.remove(all.get(i).getId());
        }
    }
}
