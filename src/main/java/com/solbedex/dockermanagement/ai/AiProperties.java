/*
 * Holds the assistant's model settings, which Spring Boot binds from configuration. They are
 * either one endpoint given by the top-level model, baseUrl and apiKey, or a list of Model entries
 * plus a defaultModel string. Each entry has its own endpoint and key.
 */
package com.solbedex.dockermanagement.ai;

import java.util.List;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * ai.* 配置：单模型（model、baseUrl、apiKey）或模型列表（models）及默认模型
 */
@Data
@Component
@ConfigurationProperties(prefix = "ai")
public class AiProperties {

    private String model;

    private String baseUrl;

    private String apiKey;

    private String defaultModel;

    /**
     * Each entry has its own baseUrl and apiKey, which are separate from the top-level ones.
     */
    private List<Model> models;

    @Data
    public static class Model {

        private String name;

        private String label;

        private String baseUrl;

        private String apiKey;

        /**
         * 无需密钥即可调用（如本地模型）
         */
        private Boolean keyless;
    }
}
