/*
 * Checks and prepares Docker on a Linux host by running shell commands through Runtime.exec and
 * waiting for each one to finish. init() runs verificationDocker. That method installs, starts and
 * enables Docker when the "docker -v" output lacks "Docker version", then makes sure
 * /etc/docker/daemon.json exists. The deprecated methods install docker-compose and add TCP and
 * socket hosts to the dockerd start line. Checked exceptions are printed and not rethrown, so
 * callers get no failure signal.
 */
package com.solbedex.dockermanagement.service.impl;

import com.solbedex.dockermanagement.core.util.FileUtil;
import com.solbedex.dockermanagement.core.util.RuntimeUtil;
import com.solbedex.dockermanagement.core.util.SystemUtils;
import com.solbedex.dockermanagement.service.IDockerVerificationDeploy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("DockerVerificationDeployLinux")
public class DockerVerificationDeployLinux implements IDockerVerificationDeploy {

    private static final Logger log = LoggerFactory.getLogger(DockerVerificationDeployLinux.class);

    /**
     * Prints the daemon.json content and the docker-compose download command without running
     * either.
     */
    public static void main(String[] args) {
        String content = "{\n" +
                " \"insecure-registries\" : [ \"registrytest.corp-registry.example\",\"registry.corp-registry.example:86\"], \"registry-mirrors\": [\"https://docker.m.daocloud.io\"]\n" +
                "}\n";
        System.out.println(content);
        System.out.println("curl -L \"https://github.com/docker/compose/releases/download/1.29.2/docker-compose-$(uname -s)-$(uname -m)\" -o /usr/local/bin/docker-compose\n");
    }

    /**
     * Install progress messages go through this commons-logging logger, which is named after
     * DockerComposeService.
     */
    private final Log logger = LogFactory.getLog(DockerComposeService.class);

    @Override
    public void init() {
        verificationDocker();
    }

    void dockerComposeVersion() {
        Runtime rt = Runtime.getRuntime();
        Process exec;
        try {
            exec = rt.exec("docker-compose -v");
            exec.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    @Deprecated
    public void verificationDockerCompose() {
        //非linux环境不校验
        if (!SystemUtils.isLinux()) {
            return;
        }
        Runtime rt = Runtime.getRuntime();
        Process exec;
        try {
            exec = rt.exec("docker-compose -v");
            exec.waitFor();
            String output = RuntimeUtil.response(exec);
            System.out.println(output);
            //判断是否存在
            int build = output.indexOf("build");
            // Output containing "build" counts as installed; otherwise the binary is downloaded,
            // made executable and Docker restarted, each step waiting for the one before.
            if (0 > build) {
                System.out.println(output);
                logger.info("docker-compose未安装,正在下载");
                String command = "curl -L \"https://github.com/docker/compose/releases/download/1.29.2/docker-compose-$(uname -s)-$(uname -m)\" -o /usr/local/bin/docker-compose\n";
                // Passed through sh -c because the command relies on $(uname -s) and $(uname -m)
                // substitution and on quoting, which Runtime.exec does not perform on a plain
                // string.
                rt.exec(new String[]{"sh", "-c", command}).waitFor();
                logger.info("docker-compose初始化配置 ....");
                rt.exec("chmod +x /usr/local/bin/docker-compose\n").waitFor();
                logger.info("重启docker");
                rt.exec("systemctl restart docker").waitFor();
                logger.info("完成");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void verificationDocker() {
        Runtime rt = Runtime.getRuntime();
        try {
            // Stays false when running "docker -v" throws, so a missing docker binary leads into
            // the install branch.
            boolean hasDocker = false;
            try {
                Process exec = rt.exec("docker -v");
                exec.waitFor();
                String output = RuntimeUtil.response(exec);
                System.out.println("======================" + output);
                int check = output.indexOf("Docker version");
                hasDocker = 0 <= check;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!hasDocker) {
                logger.info("未安装docker,开始安装");
                rt.exec("yum install -y docker").waitFor();
                logger.info("docker安装完成");
                logger.info("docker启动中");
                rt.exec("systemctl start docker").waitFor();
                rt.exec("systemctl enable docker").waitFor();
                // daemon.json is written after the first start and before daemon-reload and
                // restart, so its registry settings take effect.
                this.createDaemon();
                rt.exec("systemctl daemon-reload").waitFor();
                rt.exec("systemctl restart docker").waitFor();
                logger.info("启动完成");
            }
            File file = new File("/etc/docker/daemon.json");
            // Runs on every call, even when Docker was already present, so a deleted daemon.json
            // is recreated and Docker restarted to load it.
            if (!file.exists()) {
                this.createDaemon();
                rt.exec("systemctl restart docker").waitFor();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createDaemon() {
        try {
            String content = "{\n" +
                    " \"insecure-registries\" : [ \"registrytest.corp-registry.example\",\"registry.corp-registry.example:86\"], \"registry-mirrors\": [\"https://docker.m.daocloud.io\"]\n" +
                    "}\n";
            File file = new File("/etc/docker/daemon.json");
            // Any existing file is deleted and rewritten, so earlier daemon.json settings are
            // discarded; the append-mode writer then only writes into the new empty file.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileWriter fileWriter = new FileWriter(file.getPath(), true);
            fileWriter.write(content);
            fileWriter.close();
        } catch (IOException e) {
            // IOException is caught here, so despite the interface's throws clause callers never
            // see a write failure.
            e.printStackTrace();
        }
    }


    @Override
    @Deprecated
    public void run() {
        //修改配置文件使docker在本机127.0.0.1:2375上供本程序访问
        //修改/lib/systemd/system/docker.service 文件
        String path = "/lib/systemd/system/docker.service";
        String configStrOld = "ExecStart=/usr/bin/dockerd";
        // Keeps the local Unix socket alongside the loopback TCP listener, so socket-based clients
        // still connect.
        String configStr = configStrOld + " -H tcp://127.0.0.1:2375 -H unix:///var/run/docker.sock";

        boolean modified = FileUtil.startModify(path, configStrOld, configStr);
        // daemon-reload must come before restart so systemd picks up the edited unit file; neither
        // runs when startModify returns false.
        if (modified) {
            Runtime rt = Runtime.getRuntime();
            try {
                rt.exec("systemctl daemon-reload").waitFor();
                rt.exec("systemctl restart docker").waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
