/*
 * Immutable holder for one model entry whose key and base URL are already resolved. configured()
 * decides whether a request may be sent: the entry must be keyless or carry a non-blank key.
 */
package com.solbedex.dockermanagement.ai;

/**
 * 一个可用的模型配置（已解析好 key 与 baseUrl）
 */
public class AiModel {

    /** 调用请求时使用的 model 字段 */
    private final String name;
    /** 展示名称 */
    private final String label;
    /** OpenAI 兼容网关地址（不含 /chat/completions） */
    private final String baseUrl;
    /**
     * Set by the registry as a trimmed value or an empty string. When it is empty, only the
     * keyless flag makes the model usable.
     */
    private final String apiKey;
    /** 是否免 Key */
    private final boolean keyless;

    public AiModel(String name, String label, String baseUrl, String apiKey, boolean keyless) {
        this.name = name;
        this.label = label;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.keyless = keyless;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isKeyless() {
        return keyless;
    }

    /**
     * 该模型是否已配置可用（有 key 或免 key）
     */
    public boolean configured() {
        // A whitespace-only key counts as missing, so "  " with keyless=false reports false.
        return keyless || (apiKey != null && !apiKey.trim().isEmpty());
    }
}
