package com.solbedex.dockermanagement.proxy;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ContainerNetwork;
import com.solbedex.dockermanagement.core.util.DockerClientUtils;
import com.solbedex.dockermanagement.tools.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DockerComposeService {

    private static final Logger log = LoggerFactory.getLogger(DockerComposeService.class);

    /**
     * 创建资源路径
     *
     * @param tenantId
     * @param domainName
     * @param dockerClient
     * @param portalImages
     */
    public static void createResourcesProxyUrl(String tenantId, String domainName, DockerClient dockerClient, List<Map<String, String>> portalImages) {
        // An empty map means no image was chosen; the checks below rely on that.
        Map<String, String> image = new HashMap<>(3);
        // The loop does not stop at a match, so if several images have contextPath '*', the last
        // one wins.
        for (Map<String, String> imageMap : portalImages) {
            if (imageMap.containsKey("contextPath")) {
                String path = imageMap.get("contextPath");
                if (!StringUtils.isEmpty(path) && "*".equals(path)) {
                    image = imageMap;
                }
            }
        }
        log.info("《=====" + image);
        // Falls back to the first image when none is marked '*'; with an empty list nothing is
        // chosen.
        if (image.isEmpty() && !portalImages.isEmpty()) {
            image = portalImages.get(0);
        }
        if (!image.isEmpty()) {
            String codeName = image.get("codeName");
            Container container = DockerClientUtils.getContainerByName(dockerClient, codeName);
            // A missing container ends the method silently; there is no try block here, so Docker
            // errors propagate to the caller.
            if (container != null) {
                String containerId = container.getId();
                InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(containerId);
                InspectContainerResponse exec = inspectContainerCmd.exec();
                Map<String, ContainerNetwork> networks = exec.getNetworkSettings().getNetworks();
                String ipAddress = CommonUtils.getIpAddress(networks, tenantId);
                if (StringUtils.isEmpty(ipAddress)) {
                    log.info("容器ip获取异常：" + codeName);
                    return;
                }
                log.info("<===开始添加前端代理");
                // The 'default' mapping is created with whichever tenantId reaches it first; later
                // calls from any tenant only overwrite its resources URL.
                if (!ProxyMappingGroup.defaultContainsKey("default")) {
                    ProxyMappingGroup.defaultPut("default", new ProxyMapping(tenantId));
                }
                // The URL carries only scheme and IP, with no port or path.
                ProxyMappingGroup.defaultGet("default").setResourcesProxyUrl("http://" + ipAddress);

                if (!ProxyMappingGroup.domainContainsKey(domainName)) {
                    ProxyMappingGroup.domainPut(domainName, new ProxyMapping(tenantId));
                }

                if (!ProxyMappingGroup.prefixContainsKey(tenantId)) {
                    ProxyMappingGroup.prefixPut(tenantId, new ProxyMapping(tenantId));
                }
                // Domain and prefix entries get the same URL, so all three registries point at one
                // container.
                ProxyMappingGroup.domainGet(domainName).setResourcesProxyUrl("http://" + ipAddress);
                ProxyMappingGroup.prefixGet(tenantId).setResourcesProxyUrl("http://" + ipAddress);
            }
        } else {
            System.out.println("没有资源路径");
        }
    }

    /**
     * 代理
     *
     * @param tenantId
     * @param domainName
     * @param dockerClient
     * @param images
     */
    public static void portalProxy(String tenantId, String domainName, DockerClient dockerClient, List<Map<String, String>> images) {
        // The try sits inside the loop, so an exception for one image is logged and the remaining
        // images are still processed.
        for (Map<String, String> imageMap : images) {
            String codeName = imageMap.get("codeName");
            // name is the key passed to addProxyUrl in all three registries; codeName only locates
            // the container.
            String NAME = imageMap.get("name");
            try {
                String containerId = "";
                Container container = DockerClientUtils.getContainerByName(dockerClient, codeName);
                if (null == container) {
                    log.info("=======" + NAME + "无容器");
                    continue;
                }
                containerId = container.getId();
                InspectContainerCmd inspectContainerCmd = dockerClient.inspectContainerCmd(containerId);
                InspectContainerResponse exec = inspectContainerCmd.exec();
                Map<String, ContainerNetwork> networks = exec.getNetworkSettings().getNetworks();
                String ipAddress = CommonUtils.getIpAddress(networks, tenantId);
                // An empty IP skips only this image, like a missing container.
                if (!StringUtils.isEmpty(ipAddress)) {
                    boolean matched = false;
                    if (!ProxyMappingGroup.defaultContainsKey("default")) {
                        ProxyMappingGroup.defaultPut("default", new ProxyMapping(tenantId));
                    }
                    // As with the resources URL, each image's address goes to the default, domain
                    // and tenant-prefix mappings alike.
                    ProxyMappingGroup.defaultGet("default").addProxyUrl(NAME, "http://" + ipAddress);
                    if (!ProxyMappingGroup.domainContainsKey(domainName)) {
                        ProxyMappingGroup.domainPut(domainName, new ProxyMapping(tenantId));
                    }
                    ProxyMappingGroup.domainGet(domainName).addProxyUrl(NAME, "http://" + ipAddress);
                    if (!ProxyMappingGroup.prefixContainsKey(tenantId)) {
                        ProxyMappingGroup.prefixPut(tenantId, new ProxyMapping(tenantId));
                    }
                    ProxyMappingGroup.prefixGet(tenantId).addProxyUrl(NAME, "http://" + ipAddress);
                    log.info("=======" + NAME + "成功");
                } else {
                    log.info("映射容器ip获取异常：" + codeName);
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                log.info("=======" + NAME + "失败");
            }
        }
    }
}
