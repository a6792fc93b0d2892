/*
 * Builds one Docker client from the docker.host property while Spring wires this bean, then hands
 * that same client to callers through the getter.
 */
package com.solbedex.dockermanagement.core.config;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.core.DockerClientBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Description: docker客户端
 */
@Component
public class BaseDockerClientProxy {
    private DockerClient dockerClient;
    @Value("${docker.host}")
    private String serverUrl;

    @Autowired
    public void setDockerClient() {
        //创建docker客户端实例
        dockerClient = DockerClientBuilder.getInstance(serverUrl).build();
    }

    /**
     * Returns null if setDockerClient has not yet run.
     */
    public DockerClient getDockerClient() {
        return dockerClient;
    }
}
