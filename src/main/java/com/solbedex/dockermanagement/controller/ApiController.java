/*
 * Serves the /api/docker endpoints that act on the host. They start compose services for a tenant,
 * save uploaded image archives and jars under /root, load a saved archive into Docker, read small
 * files as text, and report CPU and memory. Uploads first copy the multipart stream to disk; for
 * images the saved copy is then reopened and passed to the Docker client from
 * BaseDockerClientProxy. Caught failures are printed and returned as RESTResult.fail with the
 * exception message.
 */
package com.solbedex.dockermanagement.controller;

import com.github.dockerjava.api.DockerClient;
import com.solbedex.dockermanagement.core.config.BaseDockerClientProxy;
import com.solbedex.dockermanagement.core.response.RESTResult;
import com.solbedex.dockermanagement.service.IDockerImageService;
import com.solbedex.dockermanagement.service.impl.DockerComposeService;
import com.solbedex.dockermanagement.tools.HostUtils;
import com.solbedex.dockermanagement.vo.CpuInfoVo;
import com.solbedex.dockermanagement.vo.MemInfoVo;
import com.solbedex.dockermanagement.vo.ResourceOutVo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/docker")
public class ApiController {
    @Resource
    private IDockerImageService dockerImageService;
    @Autowired
    private DockerComposeService dockerComposeService;
    @Autowired
    private BaseDockerClientProxy baseDockerClientProxy;


    @PostMapping("start")
    public Object start(@RequestBody Map<String, Object> data) {
        String tenantId = (String) data.get("tenantId");
        if (tenantId == null) {
            tenantId = "";
        }
        // The list is cast unchecked from the JSON body. Each map gets a codeName made of the
        // tenantId, a hyphen and its name: tenant "t1" with name "web" gives "t1-web", and an
        // absent tenantId gives "-web".
        List<Map<String, String>> list = (List<Map<String, String>>) data.get("list");
        // The lambda needs an effectively final copy because tenantId may be reassigned above.
        String finalTenantId = tenantId;
        list.forEach(f -> f.put("codeName", finalTenantId + "-" + f.get("name")));
        try {
            dockerComposeService.start(tenantId, list);
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
        return RESTResult.ok();
    }

    @PostMapping("loadImage")
    public RESTResult loadImage(@ModelAttribute MultipartFile file) {
        String filename = file.getOriginalFilename();
        // Only the extension is checked here; the original file name is also used as the saved
        // file's name under /root.
        if (!filename.endsWith(".tar")){
            return RESTResult.fail("只允许.tar文件");
        }

        // 保存上传的文件到指定位置
        String targetPath = "/root/" + filename; // 设置文件保存目录


        try {
            // normalize folds any ".." segments before the prefix check, so "../etc/a.tar" becomes
            // /etc/a.tar and is rejected instead of being written outside /root.
            Path filePath = Paths.get(targetPath).normalize();
            if (!filePath.startsWith("/root/")) {
                return RESTResult.fail("文件名不合法: " + filename);
            }
            // REPLACE_EXISTING lets a second upload with the same name overwrite the earlier
            // archive.
            Files.copy(file.getInputStream(), filePath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            return RESTResult.fail("File upload failed: " + e.getMessage());
        }

        // The saved copy is read back, not the request stream; try-with-resources closes it once
        // the load call has returned or thrown.
        try (InputStream inputStream = new FileInputStream(targetPath)) {
            DockerClient dockerClient = baseDockerClientProxy.getDockerClient();
            loadImage(dockerClient, inputStream);
        }catch (Exception e){
            e.printStackTrace();
            return RESTResult.fail("镜像还原异常,error : " + e.getMessage());
        }

        return RESTResult.ok();
    }

    public static void loadImage(DockerClient client, InputStream inputStream) {

        // Sends the whole tar stream as one load request; any exception from exec reaches the
        // caller's catch block.
        client.loadImageCmd(inputStream).exec();
    }

    /**
     * 上传jar包
     * @param file
     * @return
     */
    @PostMapping("upjar")
    public RESTResult upjar(@ModelAttribute MultipartFile file) {

        // 保存上传的文件到指定位置
        String fileName = file.getOriginalFilename();
        // Uses the same save-and-check steps as loadImage, but accepts any extension and runs
        // nothing after saving.
        String targetPath = "/root/jar1/" + fileName; // 设置文件保存目录


        try {
            Path filePath = Paths.get(targetPath).normalize();
            if (!filePath.startsWith("/root/jar1/")) {
                return RESTResult.fail("文件名不合法: " + fileName);
            }
            Files.copy(file.getInputStream(), filePath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            return RESTResult.fail("File upload failed: " + e.getMessage());
        }

        return RESTResult.ok();
    }

    @PostMapping("loadInfo")
    public RESTResult loadInfo(@RequestParam("filename") String filename) {
        // Caps the read at 1 MiB, so only the first 1048576 bytes of a larger file are returned.
        // The filename is used as given, and a relative name resolves against the process working
        // directory.
        long maxSize = 1024 * 1024; // 1MB
        try {
            String content = readFileContent(filename, maxSize);
            return RESTResult.ok(content);
        } catch (IOException e) {
            e.printStackTrace();
            return RESTResult.fail(e.getMessage());
        }
    }

    /**
     * 获取配置文件信息
     *
     * @return
     */
    @GetMapping("suncclient")
    public RESTResult sunclient() {
        // Reuses loadInfo with one fixed path, so the same 1 MiB cap and error handling apply.
        return loadInfo("/etc/orayconfig.conf");
    }


    @GetMapping("monitor")
    public RESTResult monitor() {
        // Puts the CPU and memory snapshots from HostUtils into one object for the response.
        ResourceOutVo resourceOutVo = new ResourceOutVo();
        CpuInfoVo cpuInfo = HostUtils.getCpuInfo();
        MemInfoVo memInfo = HostUtils.getMemInfo();
        resourceOutVo.setCpuInfoVo(cpuInfo);
        resourceOutVo.setMemInfoVo(memInfo);
        return RESTResult.ok(resourceOutVo);
    }

    /**
     * Standalone entry point that reads one fixed local file with readFileContent and prints it;
     * no endpoint calls it.
     */
    public static void main(String[] args) {
        String filePath = "C:\\Users\\user01\\Desktop\\改post的接口.txt";
        long maxSize = 1024 * 1024; // 1MB

        try {
            String content = readFileContent(filePath, maxSize);
            System.out.println(content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads at most maxSize bytes of a file in one channel read and decodes them as text. maxSize
     * is cast to int for the buffer, so it must fit in an int.
     */
    public static String readFileContent(String filePath, long maxSize) throws IOException {
        FileInputStream fis = new FileInputStream(filePath);
        FileChannel channel = fis.getChannel();
        ByteBuffer buffer = ByteBuffer.allocate((int) maxSize);

        // Only one read is made, so anything past what it returns, and always anything past
        // maxSize, is left unread; -1 means the file had no bytes, and "" is returned.
        int bytesRead = channel.read(buffer);
        if (bytesRead == -1) {
            // 文件为空
            fis.close();
            return "";
        }

        // position() equals the number of bytes read; flip sets the limit there and rewinds to 0,
        // so get copies exactly those bytes. A 300-byte file gives position 300 and a 300-byte
        // array.
        byte[] bytes = new byte[buffer.position()];
        buffer.flip();
        buffer.get(bytes);

        // Decodes with the JVM's default charset; a multi-byte character cut at the maxSize
        // boundary decodes as a replacement character.
        String content = new String(bytes);
        fis.close();

        return content;
    }

}
