/*
 * Contract for listing a tenant's images with container state, restarting containers, reading
 * logs, listing tenants and saving image records.
 */
package com.solbedex.dockermanagement.service;

import java.util.List;
import java.util.Map;

public interface IDockerImageService {
    List<Map<String,String>> listAll(String tenantId);

    Object restart(String name,String tenantId);

    List logs(String id, Integer timeInMinutes);

    List<Map<String, String>> getTenant();

    Boolean saveDockerImage(Object id,String name, String contextPath, String version);
}
