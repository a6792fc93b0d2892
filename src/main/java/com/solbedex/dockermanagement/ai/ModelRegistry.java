/*
 * Builds a fixed name-to-model table once at construction from AiProperties. Each entry's base URL
 * and key are resolved from config, environment variables and a built-in default. resolve() then
 * maps a requested name to its AiModel: blank input falls back to the default and unknown names
 * throw LlmException. list() and defaultConfigured() report state for display. The LinkedHashMap
 * keeps config order, and that order also picks the default when none is configured.
 */
package com.solbedex.dockermanagement.ai;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 模型注册中心：根据配置构建可用模型表，解析每个模型的密钥与地址。
 * <p>
 * 密钥解析优先级（高到低）：
 * <ol>
 *   <li>配置中的 apiKey</li>
 *   <li>模型专属环境变量：{PROVIDER}_API_KEY（如 DEEPSEEK_API_KEY、QWEN_API_KEY）</li>
 *   <li>全局环境变量 AI_API_KEY</li>
 * </ol>
 * 地址解析优先级：配置中的 baseUrl &gt; 环境变量 AI_BASE_URL &gt; 内置默认地址。
 * 不支持的模型在对话时由 resolve() 直接拒绝，形成硬性约束。
 */
@Component
public class ModelRegistry {

    private static final Logger log = LoggerFactory.getLogger(ModelRegistry.class);

    private static final String DEFAULT_BASE_URL = "https://api.deepseek.com/v1";

    private final Map<String, AiModel> models = new LinkedHashMap<>();
    private final String defaultName;

    public ModelRegistry(AiProperties props) {
        if (props.getModels() != null) {
            for (AiProperties.Model cfg : props.getModels()) {
                // Null entries and blank names are skipped. A duplicate name replaces the earlier
                // model but keeps its original position in the map.
                if (cfg == null || isBlank(cfg.getName())) {
                    continue;
                }
                String name = cfg.getName().trim();
                String label = isBlank(cfg.getLabel()) ? name : cfg.getLabel().trim();
                String baseUrl = resolveBaseUrl(cfg.getBaseUrl());
                String apiKey = resolveKey(cfg.getName(), cfg.getApiKey());
                // A null keyless flag counts as false.
                boolean keyless = Boolean.TRUE.equals(cfg.getKeyless());
                models.put(name, new AiModel(name, label, baseUrl, apiKey, keyless));
            }
        }
        // 未配置 models 时，退化为单模型
        if (models.isEmpty()) {
            // The single-model fallback is never keyless, so it needs a key from config or the
            // environment.
            String name = isBlank(props.getModel()) ? "deepseek-chat" : props.getModel().trim();
            models.put(name, new AiModel(name, name, resolveBaseUrl(props.getBaseUrl()),
                    resolveKey(name, props.getApiKey()), false));
        }
        // 默认模型：配置项优先，否则取列表首项
        String wantDefault = props.getDefaultModel();
        // The configured default must name an existing entry, otherwise the first entry is used.
        // The map cannot be empty at this point, so next() always succeeds.
        this.defaultName = (!isBlank(wantDefault) && models.containsKey(wantDefault.trim()))
                ? wantDefault.trim() : models.keySet().iterator().next();

        log.info("AI模型注册完成，默认={}, 可选={}", defaultName, models.keySet());
    }

    /**
     * 解析待用模型；model 为空时取默认模型。不支持/未配置的模型直接抛错（硬性约束）
     */
    public AiModel resolve(String requested) {
        // Only unknown names are rejected here. A known but unconfigured model is returned and is
        // refused later by LlmClient.chat.
        if (isBlank(requested)) {
            return models.get(defaultName);
        }
        AiModel model = models.get(requested.trim());
        if (model == null) {
            throw new LlmException("未配置的模型: " + requested + "，可选: " + models.keySet());
        }
        return model;
    }

    /**
     * 模型列表（名称、标签、是否默认、是否已配置）
     */
    public List<JSONObject> list() {
        List<JSONObject> list = new ArrayList<>(models.size());
        for (AiModel m : models.values()) {
            JSONObject item = new JSONObject(true);
            item.put("name", m.getName());
            item.put("label", m.getLabel());
            item.put("default", m.getName().equals(defaultName));
            item.put("configured", m.configured());
            list.add(item);
        }
        return list;
    }

    public String getDefaultName() {
        return defaultName;
    }

    public Set<String> names() {
        return models.keySet();
    }

    /**
     * 默认模型是否已配置可用
     */
    public boolean defaultConfigured() {
        AiModel def = models.get(defaultName);
        return def != null && def.configured();
    }

    // ---------------------------------------------------------------- 内部解析

    private String resolveBaseUrl(String fromCfg) {
        String base = fromCfg;
        if (isBlank(base)) {
            // The environment is consulted only when the config value is blank.
            base = System.getenv("AI_BASE_URL");
        }
        if (isBlank(base)) {
            base = DEFAULT_BASE_URL;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private String resolveKey(String modelName, String fromCfg) {
        if (!isBlank(fromCfg)) {
            return fromCfg.trim();
        }
        // 取模型名首段推导专属变量，如 deepseek-chat -> DEEPSEEK_API_KEY
        if (!isBlank(modelName)) {
            // Only the first segment before '-', '_' or '.' is used. "deepseek-chat" gives
            // DEEPSEEK_API_KEY, while "qwen2.5-max" gives QWEN2_API_KEY.
            String prefix = modelName.split("[-_.]")[0].toUpperCase().replaceAll("[^A-Z0-9]", "");
            if (!prefix.isEmpty()) {
                String env = System.getenv(prefix + "_API_KEY");
                if (!isBlank(env)) {
                    return env.trim();
                }
            }
        }
        String global = System.getenv("AI_API_KEY");
        // If nothing is found the result is "", never null, so the model stays unconfigured unless
        // it is keyless.
        return global == null ? "" : global.trim();
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
