/*
 * Immutable pair of tenant id and session id passed to tools and the system prompt builder; a null
 * tenant is stored as an empty string, so the getter never returns null.
 */
package com.solbedex.dockermanagement.ai.agent;

/** 工具执行上下文：携带当前租户，用于多租户隔离。 */
public class AgentContext {
    private final String tenantId;
    private final String sessionId;

    public AgentContext(String tenantId, String sessionId) {
        this.tenantId = tenantId == null ? "" : tenantId;
        this.sessionId = sessionId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
