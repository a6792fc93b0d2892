/*
 * Installs Docker on a Windows host from files bundled on the classpath. verificationDocker runs
 * every install step in order: copy daemon.json into C:/ProgramData/docker/config, append the
 * Docker folder to the machine PATH, extract the bundled zip into C:/Program Files/, register
 * dockerd as a Windows service, and start that service. The service steps depend on the extracted
 * files and the copied config. An exception from any step stops the remaining steps and is caught
 * in verificationDocker.
 */
package com.solbedex.dockermanagement.service.impl;

import com.solbedex.dockermanagement.service.IDockerVerificationDeploy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;

/**
 * Spring registers this bean under the explicit name DockerVerificationDeployWindows, so it can be
 * selected by that name.
 */
@Service(value = "DockerVerificationDeployWindows")
public class DockerVerificationDeployWindows implements IDockerVerificationDeploy {
    private static final Logger log = LoggerFactory.getLogger(DockerVerificationDeployWindows.class);
    /**
     * The install progress messages in verificationDocker go through this commons-logging logger.
     */
    private final Log logger = LogFactory.getLog(DockerVerificationDeployWindows.class);

    /**
     * Used only by unzipDocker, to locate the bundled archive on the classpath.
     */
    @Autowired
    private ResourceLoader resourceLoader;

    @Override
    public void init() {}

    @Override
    public void verificationDockerCompose() {}

    @Override
    public void verificationDocker() {
        Runtime rt = Runtime.getRuntime();

        try {
            // 当前固定按未安装处理，执行完整安装流程
            boolean hasDocker = false;

            // hasDocker is a local constant false, so the full install branch runs on every call.
            if (!hasDocker) {
                logger.info("未安装docker,开始安装");
                //创建daemon配置文件，拷贝到 C:\ProgramData\docker\config
                createDaemon();

                //将docker加入全局环境变量  C:\Program Files\Docker
                addToPath();
                // addToPath does not wait for setx, so extraction can start while the PATH update
                // is still running.
                unzipDocker();

                //将docker注册到window服务
                registerDockerService();

                //启动docker
                startDocker();

                logger.info("docker安装完成");
            }
            logger.info("docker启动中");
            logger.info("启动完成");

        } catch (Exception e) {
            // Every failure ends here and is only printed, so the method returns normally whether
            // or not the install worked.
            e.printStackTrace();
        }
    }

    /**
     * The target folder is created if it is missing, and an existing daemon.json there is
     * overwritten.
     */
    @Override
    public void createDaemon() throws IOException {
        //拷贝文件到该位置
        copyFolderFromResource("static/files/config/daemon.json", "C:/ProgramData/docker/config");
    }

    @Override
    public void run() {
    }

    /**
     * setx /M writes the machine-wide PATH and needs administrator rights. cmd expands %PATH%. The
     * process is started but not waited on, so this returns before setx finishes.
     */
    void addToPath() throws IOException {
        Runtime rt = Runtime.getRuntime();
        // Example: if PATH is C:\Windows, the machine PATH becomes C:\Windows;C:\Program
        // Files\Docker.
        String[] expression = {"cmd.exe", "/c", "setx", "/M", "PATH", "%PATH%;C:\\Program Files\\Docker"};
        rt.exec(expression);
    }

    /**
     * Runs dockerd --register-service through PowerShell's call operator, on a path built from
     * $Env:ProgramFiles. It therefore needs the files that unzipDocker extracts. The output is
     * echoed to stdout, and the exit code is not checked.
     */
    void registerDockerService() throws IOException {
        // 构建用于执行 PowerShell 命令的进程
        ProcessBuilder processBuilder = new ProcessBuilder("powershell.exe", "&$Env:ProgramFiles\\Docker\\dockerd --register-service");
        // With stderr merged, one reader drains both streams, and error text appears in the same
        // printout.
        processBuilder.redirectErrorStream(true);

        // 启动进程
        Process process = processBuilder.start();

        // 读取命令输出
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // The loop ends only when the command closes its output, so this method blocks until
            // the command is done.
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
        }
    }

    /**
     * Starts the service that registerDockerService created. It must run after registration, and
     * it echoes output in the same way.
     */
    void startDocker() throws IOException {
        // 构建用于执行 PowerShell 命令的进程
        ProcessBuilder processBuilder = new ProcessBuilder("powershell.exe", "Start-Service docker");
        // stderr is merged into stdout for the same reason as in registerDockerService.
        processBuilder.redirectErrorStream(true);

        // 启动进程
        Process process = processBuilder.start();

        // 读取命令输出
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
            }
        }
    }

    /**
     * A plain path such as the one createDaemon passes resolves to one resource. A wildcard
     * pattern can match several, and each match is copied flat into targetPath under its own file
     * name.
     */
    public void copyFolderFromResource(String sourcePath, String targetPath) throws IOException {
        //将 classpath 下匹配 sourcePath 的资源文件复制到 targetPath
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        Resource[] resources = resolver.getResources("classpath:/" + sourcePath);

        File targetFolder = new File(targetPath);
        // mkdirs also creates missing parents, such as C:/ProgramData/docker. Its result is not
        // checked, so a failure only shows up at Files.copy.
        if (!targetFolder.exists()) {
            targetFolder.mkdirs();
        }
        for (Resource resource : resources) {
            String fileName = resource.getFilename();
            File targetFile = new File(targetFolder, fileName);
            Path targetFilePath = targetFile.toPath();
            try (InputStream in = resource.getInputStream()) {
                // REPLACE_EXISTING lets a repeated install overwrite the file from an earlier run.
                Files.copy(in, targetFilePath, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Extracts the bundled archive under C:/Program Files/, keeping the archive's own folder
     * layout. That layout decides where dockerd ends up. Any IOException becomes unchecked, so
     * verificationDocker skips the service steps.
     */
    void unzipDocker() {
        Resource resource = resourceLoader.getResource("classpath:/static/files/docker-24.0.6.zip");
        String destDirectory = "C:/Program Files/";
        try {
            // 创建目标目录
            File destDir = new File(destDirectory);
            if (!destDir.exists()) {
                // mkdir creates only this last level, so C:/ must already exist.
                destDir.mkdir();
            }
            // 解压文件
            ZipInputStream zis = new ZipInputStream(resource.getInputStream());
            ZipEntry entry = zis.getNextEntry();
            while (entry != null) {
                // Example: entry docker/dockerd.exe gives C:/Program Files/\docker/dockerd.exe.
                // java.io.File on Windows collapses the doubled separator.
                String filePath = destDirectory + File.separator + entry.getName();
                // Neither branch creates parent folders. A file entry therefore needs its folder's
                // entry to come earlier in the archive, or FileOutputStream fails.
                if (!entry.isDirectory()) {
                    // 写出文件
                    FileOutputStream fos = new FileOutputStream(filePath);
                    byte[] buffer = new byte[1024];
                    int len;
                    // read returns -1 at the end of the current entry, so this copies exactly one
                    // entry in 1 KB chunks.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                } else {
                    // 创建文件夹
                    File dir = new File(filePath);
                    dir.mkdir();
                }
                // closeEntry skips any unread bytes, and getNextEntry then positions the stream on
                // the next entry or returns null at the end.
                zis.closeEntry();
                entry = zis.getNextEntry();
            }
            zis.close();
            resource.getInputStream().close();
            System.out.println("文件解压完成！");
        } catch (IOException e) {
            // 解压失败则停止安装，不再注册、启动服务
            throw new UncheckedIOException(e);
        }
    }
}
