/*
 * Holds one tenant's proxy routes: a single resources proxy URL and a map from URL mapping to
 * target URI; Lombok @Data adds equals, hashCode and toString.
 */
package com.solbedex.dockermanagement.proxy;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ProxyMapping {
    private String tenantId = "";
    private String resourcesProxyUrl = "";
    /**
     * Returned as the same map by getProxyUrl(), so callers can change it directly.
     */
    private Map<String, String> urlMap = new HashMap<String, String>() {{

    }};

    public ProxyMapping(String tenantId) {
        this.tenantId = tenantId;
    }

    public ProxyMapping() {
    }

    public String getResourcesProxyUrl() {
        return resourcesProxyUrl;
    }

    synchronized public void setResourcesProxyUrl(String resourcesProxyUrl) {
        // Null is ignored, keeping the previous value, which starts as the empty string.
        if (null == resourcesProxyUrl) return;
        if (!this.resourcesProxyUrl.equals(resourcesProxyUrl)) {
            this.resourcesProxyUrl = resourcesProxyUrl;
        }
    }

    public Map<String, String> getProxyUrl() {
        return urlMap;
    }

    public String getProxyUrl(String urlMapping) {
        return urlMap.get(urlMapping);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void addProxyUrl(String urlMapping, String targetUri) {
        if (urlMap.containsKey(urlMapping)) {
            try {
                // A null stored target throws here; the exception is printed and the put below
                // still replaces it.
                if (urlMap.get(urlMapping).equals(targetUri)) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        urlMap.put(urlMapping, targetUri);
    }
}
