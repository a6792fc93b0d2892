/*
 * Contract for checking, installing and configuring the host's Docker setup and its daemon.json
 * file.
 */
package com.solbedex.dockermanagement.service;

import java.io.IOException;

public interface IDockerVerificationDeploy {

    void init();

    @Deprecated
    void verificationDockerCompose();

    //1.验证docker是否配置
    void verificationDocker();

    //创建daemon.json
    void createDaemon() throws IOException;

    void run();
}
