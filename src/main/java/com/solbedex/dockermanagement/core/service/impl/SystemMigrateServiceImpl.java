/*
 * Backs up and restores a tenant's Docker deployment. backImages dumps the databases of the
 * tenant's MySQL container and saves each deployed container's image into a staging directory,
 * then zips it. revertSystem loads image tars back and re-tags them, starts the database service,
 * replays SQL scripts and then starts every service. Containers come from
 * dockerImageService.listAll, and the one named all-product-mysql supplies the IP for the JDBC
 * URL. Progress is reported under a caller-supplied key, to BackSystemCache for backup and
 * RestoreSystemCache for restore.
 */
package com.solbedex.dockermanagement.core.service.impl;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.LoadImageCmd;
import com.github.dockerjava.api.command.SaveImageCmd;
import com.github.dockerjava.api.model.Image;
import com.solbedex.dockermanagement.core.common.BackSystemCache;
import com.solbedex.dockermanagement.core.common.RestoreSystemCache;
import com.solbedex.dockermanagement.core.config.BaseDockerClientProxy;
import com.solbedex.dockermanagement.core.config.DockerDataBaseSetting;
import com.solbedex.dockermanagement.core.constant.PathMapping;
import com.solbedex.dockermanagement.core.util.DirectoryZipper;
import com.solbedex.dockermanagement.core.util.MysqlTableStructureBackup;
import com.solbedex.dockermanagement.lic.utils.FileUtil;
import com.solbedex.dockermanagement.service.IDockerImageService;
import com.solbedex.dockermanagement.service.impl.DockerComposeService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemMigrateServiceImpl {

    @Autowired
    private BaseDockerClientProxy baseDockerClientProxy;

    @Resource
    private IDockerImageService dockerImageService;

    @Autowired
    private DockerComposeService dockerComposeService;


    /**
     * Returns the relative path back/<tenantId>/output.zip; any earlier zip and the staging
     * directory back/<tenantId>/s are removed first, so a rerun starts empty.
     */
    public String backImages(String tenantId, String progressKey) throws IOException {
        List<Map<String, String>> maps = dockerImageService.listAll(tenantId);
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();
        String tenantPath = "back/" + tenantId;
        Path backBase = Paths.get("back").toAbsolutePath().normalize();
        Path tenantBase = Paths.get(tenantPath).toAbsolutePath().normalize();
        // Rejects tenant IDs that, once normalised, leave the back directory or land on it, e.g.
        // "../x" resolves beside back and "." resolves to back itself.
        if (tenantBase.equals(backBase) || !tenantBase.startsWith(backBase)) {
            throw new IllegalArgumentException("Invalid tenantId: " + tenantId);
        }
        String path = tenantPath + "/s";
        String zipFilePath = tenantPath + "/output.zip";
        File zipFile = new File(zipFilePath);
        if (zipFile.exists()) zipFile.delete();
        cleanDirectory(new File(path));


        Path tarFilePath = Paths.get(path);
        Files.createDirectories(tarFilePath).getFileName();
        String ip = null;
        int totalWork = 0;
        // Initial estimate of two units per container, e.g. 5 containers give 10, published before
        // the database is contacted so progress exists even if the connection fails.
        totalWork += maps.size()*2;
        for (Map<String, String> map : maps) {
            String name = map.get("name");
            if (name.equals("all-product-mysql")) {
                // The scheme prefix is stripped so only the host part is formatted into the URL
                // pattern; with no container of this name, ip stays null.
                ip = map.get("ipAddress").replace("http://", "");
            }
        }
        String url = MessageFormat.format(DockerDataBaseSetting.url, ip);
        BackSystemCache.initProgress(progressKey,totalWork);
        try (Connection conn = DriverManager.getConnection(url, DockerDataBaseSetting.user, DockerDataBaseSetting.password)) {
            List<String> databases = MysqlTableStructureBackup.getDatabases(conn);
            for (String database : databases) {
                // Per database, structure steps plus one extra unit, and twice the table-data
                // steps; the recomputed total then replaces the first estimate.
                totalWork  +=  MysqlTableStructureBackup.totalWorkStructures(conn,  database) +1;
                totalWork  +=  MysqlTableStructureBackup.totalWorkTablesData(conn,  database)*2;
            }
            BackSystemCache.initProgress(progressKey,totalWork);
            for (String database : databases) {
                MysqlTableStructureBackup.backupTableStructures(conn, path, database,progressKey);
                MysqlTableStructureBackup.backupTablesDataToSql(conn, path, database,progressKey);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            System.out.println("<===========" + tenantId + "地址 ‘" + ip + "’ 无法访问");
        }

        for (Map<String, String> map : maps) {
            String name = map.get("name");
            if (name.equals("all-product-mysql")) {
                ip = map.get("ipAddress").replace("http://", "");
            }
            String containerId = map.get("containerId");
            String stats = map.get("stats");
            // Containers in the not-deployed status are not exported but still count one progress
            // unit below.
            if (!"未部署".equals(stats)) {
                InspectContainerResponse inspectContainerResponse = dockerClient.inspectContainerCmd(containerId).exec();
                String imageId = inspectContainerResponse.getImageId();
                // The image ID the container actually runs is saved, written as <name>.tar, the
                // name revertSystem looks for.
                SaveImageCmd saveImageCmd = dockerClient.saveImageCmd(imageId);
                InputStream imageTar = saveImageCmd.exec();
                FileUtil.download(imageTar, path + "/" + name + ".tar");
            }
            BackSystemCache.updateProgress(progressKey);

        }


        // Zipping reports its own progress under the same key before endProgress closes it.
        DirectoryZipper.zipDirectory(path, zipFilePath,progressKey);
        System.out.println("<=======结束");
        BackSystemCache.endProgress(progressKey);
        return zipFilePath;
    }


    /**
     * Expects targetPath to hold <name>.tar image files and one subdirectory per database, each
     * with structure.sql and data scripts; blocks for at least two minutes because of the fixed
     * waits.
     */
    public void revertSystem(String progressKey,String targetPath,String tenantId) throws InterruptedException {
        DockerClient dockerClient = baseDockerClientProxy.getDockerClient();
        List<Map<String, String>> maps = dockerImageService.listAll(tenantId);
        Map<String, String> mapDatabase = null;
        for (Map<String, String> map : maps) {
            String name = map.get("name");
            if (name.equals("all-product-mysql")) {
                mapDatabase = map;
            }
            // Tars are matched by container name; containers without one are skipped but still
            // wait one second.
            File file = new File(targetPath +"/"+ name + ".tar");
            if (file.exists()) {
                LoadImageCmd loadImageCmd = null;
                try {
                    loadImageCmd = dockerClient.loadImageCmd(new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                loadImageCmd.exec();
                List<Image> images = dockerClient.listImagesCmd().exec();
                for (Image image : images) {
                    // The first image with no repository tags is taken as the one just loaded and
                    // tagged <PathMapping path><name>:<version>.
                    if (image.getRepoTags().length != 0) continue;
                    String id = image.getId();
                    String tag = map.get("version");
                    String repository = PathMapping.getPath() + name;
                    dockerClient.tagImageCmd(id, repository, tag).exec();
                    break;
                }
                RestoreSystemCache.updateProgress(progressKey);
            }
            Thread.sleep(1000);
        }
        Thread.sleep(2000);
        System.out.println("加载镜像");
        ArrayList<Map<String, String>> databaseServices = new ArrayList<>();
        // Only the database service is started here; the others wait until the SQL replay has
        // finished.
        databaseServices.add(mapDatabase);
        dockerComposeService.start(tenantId, databaseServices);
        RestoreSystemCache.updateProgress(progressKey);

        System.out.println("启动数据库+" + databaseServices);
        // Fixed one-minute wait for MySQL to start; the service list is then read again so the IP
        // comes from the restarted container.
        Thread.sleep(1 * 60 * 1000);
        List<Map<String, String>> maps1 = dockerImageService.listAll(tenantId);
        String ip = null;
        for (Map<String, String> map : maps1) {
            String name = map.get("name");
            if (name.equals("all-product-mysql")) {
                ip = map.get("ipAddress").replace("http://", "");
            }
        }
        System.out.println("<<<<<ip" + ip);
        String url = MessageFormat.format(DockerDataBaseSetting.url, ip);
        try (Connection connection = DriverManager.getConnection(url, DockerDataBaseSetting.user, DockerDataBaseSetting.password);
             Statement statement = connection.createStatement()) {
            File parentDir = new File(targetPath);
            // 遍历子目录
            if (parentDir.exists() && parentDir.isDirectory()) {
                // Each subdirectory is treated as one database, and plain files such as the image
                // tars are ignored.
                for (File databaseDir : parentDir.listFiles()) {
                    if (databaseDir.isDirectory()) {
                        String fileName = "structure.sql";
                        File source = new File(databaseDir, fileName);
                        // 执行结构脚本
                        try (InputStream in = new FileInputStream(source)) {
                            // structure.sql runs before any data script so the tables exist; if it
                            // is missing, opening it throws and the whole restore aborts.
                            readFileSQL(in, connection);
                        }
                        RestoreSystemCache.updateProgress(progressKey);

                        // 获取并排序文件列表
                        File[] sqlFiles  = databaseDir.listFiles();
                        // Data scripts replay in order of last-modified time, oldest first, so
                        // their order rests on modification times kept from the backup.
                        Arrays.sort(sqlFiles, Comparator.comparingLong(File::lastModified));
                        for (File dataSql : sqlFiles) {
                            String sqlFileName = dataSql.getName();
                            if (fileName.equals(sqlFileName)) continue;
                            // 执行数据脚本
                            try (InputStream in = new FileInputStream(dataSql)) {
                                readFileSQL(in, connection);
                            }
                            RestoreSystemCache.updateProgress(progressKey);

                        }

                    }
                }
            }
        } catch (Exception e) {
            // 数据库未能完整恢复时不启动其余服务
            throw new RuntimeException(e);
        }
        // Reached only if every script ran; after another one-minute wait all services from the
        // refreshed list, database included, are started.
        System.out.println("恢复数据库");
        Thread.sleep(1*60 * 1000);
        dockerComposeService.start(tenantId, maps1);
        System.out.println("完成");
        RestoreSystemCache.updateProgress(progressKey);

    }

    /**
     * Runs one script on the caller's connection and closes neither the connection nor the stream,
     * which the caller owns.
     */
    void readFileSQL(InputStream in, Connection con) throws UnsupportedEncodingException
    {
        // 读取文件
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));

        ScriptRunner scriptRunner = new ScriptRunner(con);  // con 为 connection

        // Resources.setCharset changes MyBatis's shared default charset for the whole process; the
        // script itself is decoded by the UTF-8 reader above.
        Resources.setCharset(Charset.forName("UTF-8"));  //设置字符集
        // A null log writer stops ScriptRunner from echoing each statement.
        scriptRunner.setLogWriter(null);
        scriptRunner.setDelimiter(";");
        // Foreign key checks are turned off for this session so tables and rows can be created in
        // any order, then turned back on after the script.
        scriptRunner.runScript(new StringReader("SET FOREIGN_KEY_CHECKS=0;")); // 不需要检查外键
        scriptRunner.runScript(reader);  // 不需要读每行内容，直接传入 reader 即可
        scriptRunner.runScript(new StringReader("SET FOREIGN_KEY_CHECKS=1;"));
    }


    /**
     * Deletes depth-first, removing children before their directory because File.delete cannot
     * remove a non-empty one. Results are ignored and a missing path does nothing. The directory
     * itself is removed too, which is why backImages recreates it.
     */
    public static void cleanDirectory(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    cleanDirectory(file);
                }
            }
        }
        directory.delete();
    }

}
