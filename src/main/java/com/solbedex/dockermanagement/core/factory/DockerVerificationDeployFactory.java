/*
 * Returns the Spring bean named "DockerVerificationDeploy" plus the given OS string, so that name
 * picks the deploy implementation.
 */
package com.solbedex.dockermanagement.core.factory;

import com.solbedex.dockermanagement.service.IDockerVerificationDeploy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * @Description: 容器部署工厂
 */
@Component
public class DockerVerificationDeployFactory {

    @Autowired
    private ApplicationContext applicationContext;

    public static final String prefix = "DockerVerificationDeploy";

    public IDockerVerificationDeploy create(String os) {
        // For example, create("Linux") fetches the bean "DockerVerificationDeployLinux"; a name
        // with no matching bean makes getBean throw.
        return (IDockerVerificationDeploy) applicationContext.getBean(prefix + os);
    }
}
