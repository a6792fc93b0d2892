/*
 * Serves a tenant's system backup and restore over HTTP, with each tenant's files kept under
 * back/<tenantId>. Backup is started by backSystem and tracked in BackSystemCache under a key made
 * of client IP plus tenant id; the resulting output.zip is fetched through backDownload, which
 * honours byte ranges. An archive can also be sent back in numbered chunks through doPost and
 * joined into output.zip by merge, which must run after all chunks are stored. Restore is checked
 * with revertSystemCheck; revertSystem then unpacks output.zip into back/<tenantId>/d and hands it
 * to the service, reporting progress through RestoreSystemCache keyed by tenant id alone.
 */
package com.solbedex.dockermanagement.controller;

import com.solbedex.dockermanagement.core.common.BackSystemCache;
import com.solbedex.dockermanagement.core.common.RestoreSystemCache;
import com.solbedex.dockermanagement.core.response.RESTResult;
import com.solbedex.dockermanagement.core.service.impl.SystemMigrateServiceImpl;
import com.solbedex.dockermanagement.core.util.UnzipUtility;
import com.solbedex.dockermanagement.service.IDockerImageService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

@RestController
@RequestMapping("/api/docker")
public class SystemMigrateController {

    /**
     * Value 100 that marks a finished job; it is compared with equals against the cached Double,
     * so the 100.0 stored by endProgress or by a capped updateProgress matches.
     */
    static Double progressComplete = new Double(100);

    @Autowired
    private SystemMigrateServiceImpl systemMigrateService;

    @Resource
    private IDockerImageService dockerImageService;

    @GetMapping("backSystem")
    public String backSystem(@RequestParam(name = "tenantId") String tenantId, HttpServletRequest httpServletRequest) {
        try {
            // Called only for its check: a tenantId that would lead outside the back directory
            // throws IllegalArgumentException before any backup work starts.
            tenantPath(tenantId);
            String clientIp = getClientIp(httpServletRequest);
            String key = clientIp + tenantId;
            return systemMigrateService.backImages(tenantId, key);

        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so the request fails instead of
            // returning a value.
            throw new RuntimeException(e);
        }
    }

    @GetMapping("backSystemProgress")
    public Object backSystemProgress(@RequestParam(name = "tenantId") String tenantId, HttpServletRequest httpServletRequest) {
        String clientIp = getClientIp(httpServletRequest);
        String key = clientIp + tenantId;
        Double progress = BackSystemCache.getProgress(key);
        // No cached progress (for example a backup made before a restart, or a different client's
        // key) or a finished job falls back to the file on disk: an existing output.zip reports
        // 100, otherwise 0.0.
        if (progress == null || progressComplete.equals(progress)) {
            String filePath = tenantPath(tenantId) + "/output.zip";
            File file = new File(filePath);
            if (file.exists() && !file.isDirectory()) {
                return progressComplete;
            }
            return 0.0;
        }
        return progress;
    }

    @GetMapping("backDownload")
    public void backDownload(@RequestParam(name = "tenantId") String tenantId, HttpServletRequest request, HttpServletResponse response) {
        String filePath = tenantPath(tenantId) + "/output.zip";
        // 指定要传输的文件
        File file = new File(filePath);
        // A missing file gives length 0 here; opening it below then throws and the response gets
        // status 500.
        long fileLength = file.length();
        long start = 0;
        long end = fileLength - 1;

        String rangeHeader = request.getHeader("Range");
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            // Parses a single range: "bytes=100-199" yields start 100 and end 199; "bytes=100-"
            // splits to one element, so end stays at the last byte; "bytes=-500" on a 1000-byte
            // file yields start 500 and end 999.
            String[] ranges = rangeHeader.substring("bytes=".length()).split("-");
            // "bytes=-N" asks for the last N bytes
            start = ranges[0].isEmpty() ? Math.max(0, fileLength - Long.parseLong(ranges[1])) : Long.parseLong(ranges[0]);
            if (ranges.length > 1 && !ranges[0].isEmpty()) {
                end = Long.parseLong(ranges[1]);
            } else {
                end = fileLength - 1;
            }
        }
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
             FileChannel fileChannel = randomAccessFile.getChannel()) {
            // Status 206 and Content-Range are sent even without a Range header, in which case the
            // range covers the whole file, e.g. bytes 0-999/1000.
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
            response.setHeader("Content-Length", String.valueOf(end - start + 1));
            response.setHeader("Content-Type", "application/octet-stream");
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");

            WritableByteChannel targetChannel = Channels.newChannel(response.getOutputStream());
            // Copies straight from the file channel to the servlet output stream, sending end -
            // start + 1 bytes beginning at offset start.
            fileChannel.transferTo(start, end - start + 1, targetChannel);
            response.getOutputStream().flush();
        } catch (IOException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * Builds the relative path back/<tenantId> and rejects any id whose normalized absolute form
     * is not inside the absolute back directory, e.g. "../x" resolves beside back and throws
     * IllegalArgumentException; the returned path is still relative to the working directory.
     */
    private static String tenantPath(String tenantId) {
        String tenantPath = "back/" + tenantId;
        Path base = Paths.get("back").toAbsolutePath().normalize();
        Path resolved = Paths.get(tenantPath).toAbsolutePath().normalize();
        if (!resolved.startsWith(base)) {
            throw new IllegalArgumentException("Invalid tenantId: " + tenantId);
        }
        return tenantPath;
    }

    /**
     * Takes the first usable value from X-Forwarded-For, then Proxy-Client-IP, then
     * WL-Proxy-Client-IP, treating null, empty and "unknown" as unusable, and otherwise the
     * socket's remote address; any exception yields 127.0.0.1. The header value is used whole, so
     * a comma-separated X-Forwarded-For list becomes part of the key.
     */
    public String getClientIp(HttpServletRequest request) {
        try {
            String ip = request.getHeader("X-Forwarded-For");
            if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
                ip = request.getHeader("Proxy-Client-IP");
            }
            if (ip == null || ip.isEmpty() || "unknown".equalsIgnoreCase(ip)) {
                ip = request.getHeader("WL-Proxy-Client-IP");
            }
            if (ip != null && !ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
                return ip;
            }
            ip = request.getRemoteAddr();
            return ip;
        } catch (Exception e) {
            e.printStackTrace();
            return "127.0.0.1";
        }
    }

    @GetMapping("revertSystem")
    public Object revertSystem(@RequestParam(name = "tenantId") String tenantId, HttpServletRequest httpServletRequest) {
        try {
            // Restore progress is keyed by tenant id alone, unlike backup, so one restore per
            // tenant is tracked whichever client starts it.
            String key = tenantId;
            Double progress = RestoreSystemCache.getProgress(key);
            // A restore between 0 and 100 percent is still running, so the call returns "B"
            // without starting another; RestoreSystemCache returns 0 for unknown tenants, so a
            // first call passes.
            if (progress.doubleValue() > 0 && progress.doubleValue() < progressComplete) {
                return RESTResult.ok("B");
            }
            String tenantPath = tenantPath(tenantId);
            String targetPath = tenantPath + "/d";
            // Emptying the target directory first keeps files from an earlier restore out of this
            // one.
            SystemMigrateServiceImpl.cleanDirectory(new File(targetPath));
            String filePath = tenantPath + "/output.zip";
            // Work units are 2 plus twice the archive's entry count from unzipSize, e.g. 10
            // entries give 22; unzip and revertSystem receive the same key so they can advance
            // this counter.
            int totalWork = 2 + UnzipUtility.unzipSize(filePath) * 2;
            RestoreSystemCache.initProgress(key, totalWork);
            UnzipUtility.unzip(key, filePath, targetPath);
            System.out.println("解压");
            systemMigrateService.revertSystem(key, targetPath, tenantId);
            // Forces 100 so later progress polls and revertSystem calls see the job as finished
            // even if fewer units were counted.
            RestoreSystemCache.endProgress(key);
        } catch (Exception e) {
            e.printStackTrace();
            // Marking the failed job finished keeps the tenant from being stuck behind the "B"
            // in-progress answer.
            RestoreSystemCache.endProgress(tenantId);
            return RESTResult.fail("E", e.getMessage());
        }
        return RESTResult.ok("A");
    }

    @GetMapping("revertSystemCheck")
    public Object revertSystemCheck(@RequestParam(name = "tenantId") String tenantId, HttpServletRequest httpServletRequest) {
        String tenantPath = tenantPath(tenantId);
        String filePath = tenantPath + "/output.zip";
        File file = new File(filePath);
        // Code 201 means the tenant has no output.zip; code 202 means at least one listed entry
        // has a stats value other than the not-deployed marker; a plain ok means a restore can
        // proceed.
        if (file.exists()) {
            List<Map<String, String>> maps = dockerImageService.listAll(tenantId);
            for (Map<String, String> container : maps) {
                String stats = container.get("stats");
                if (!"未部署".equals(stats)) {
                    System.out.println("<=======已有部署"+container);
                    RESTResult<Object> ok = RESTResult.ok();
                    ok.setMsg("已有部署");
                    ok.setCode(202);
                    return ok;
                }
            }
            return RESTResult.ok();
        } else {
            RESTResult<Object> ok = RESTResult.ok();
            ok.setMsg("无备份");
            ok.setCode(201);
            return ok;
        }
    }

    @GetMapping("revertSystemProgress")
    public Object revertSystemProgress(@RequestParam(name = "tenantId") String tenantId, HttpServletRequest httpServletRequest) {
        // Returns 0 for a tenant that never started a restore.
        return RestoreSystemCache.getProgress(tenantId);
    }

    //文件上传  上传分块开始位置
    @PostMapping("/doPost")
    public Map fragmentation(HttpServletRequest req, HttpServletResponse resp) {
        resp.addHeader("Access-Control-Allow-Origin", "*");
        Map<String, Object> map = new HashMap();
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) req;
        String tenantId = String.valueOf(multipartRequest.getParameter("tenantId"));
        String fileUploadTempDir = tenantPath(tenantId) + "/tmp";
        MultipartFile file = multipartRequest.getFile("data");
        //接受文件块的下标和总数
        int index = Integer.parseInt(multipartRequest.getParameter("index"));
        int total = Integer.parseInt(multipartRequest.getParameter("total"));
        String fileName = "output.zip";
        String name = fileName.substring(0, fileName.lastIndexOf("."));
        String suffixName = fileName.substring(fileName.lastIndexOf("."));
        // Each chunk is stored as tmp/output<index>.tem; merge reads them from output1.tem upward,
        // so index must start at 1 and run without gaps, e.g. total 3 gives output1.tem to
        // output3.tem.
        File f = new File(fileUploadTempDir, name + index + ".tem").getAbsoluteFile();
        if (!f.getParentFile().exists()) {//则创建目录
            f.getParentFile().mkdirs();
        }
        // Both branches store the chunk the same way and differ only in the reply: 201 for an
        // intermediate chunk, 200 once index reaches total to tell the client it may call merge,
        // and 502 on an IO failure.
        if (index < total) {
            try {
                file.transferTo(f);
                map.put("status", 201);
                return map;
            } catch (IOException e) {
                e.printStackTrace();//发生IO异常，上传失败
                map.put("status", 502);
                return map;
            }
        } else {
            try {//最后所有分片全部上传完毕，进行判断，通知前台，开始合成分块
                file.transferTo(f);
                map.put("status", 200);
                return map;
            } catch (IOException e) {
                e.printStackTrace();//发生IO异常，上传失败
                map.put("status", 502);
                return map;
            }
        }
    }

    //文件合并--合并分块开始
    @RequestMapping(value = "/merge", method = RequestMethod.GET)
    @ResponseBody
    public Map merge(String tenantId) {
        String newFileName = "output.zip";
        String fileUploadDir = tenantPath(tenantId);
        String fileUploadTempDir = fileUploadDir + "/tmp";
        Map retMap = new HashMap();
        try {
            File dirFile = new File(fileUploadTempDir);
            // This RuntimeException is not caught below, since only IOException is handled, so it
            // leaves the method instead of producing code 500.
            if (!dirFile.exists()) {
                throw new RuntimeException("文件不存在！");
            }
            String[] fileNames = dirFile.list();//获取目录下的所有文件名
            File targetFile = new File(fileUploadDir, newFileName);//目标文件
            RandomAccessFile writeFile = new RandomAccessFile(targetFile, "rw");
            // Truncating makes the merge rebuild output.zip from scratch instead of overwriting
            // only a prefix of an older, longer file.
            writeFile.setLength(0);
            long position = 0;
            // The number of files in tmp decides how many chunks are read, and they are taken by
            // number rather than directory order, so output1.tem, output2.tem and onward are
            // joined in sequence.
            for (int i = 1; i <= fileNames.length; i++) {//按序号遍历分块文件
                String fileName = "output" + i + ".tem";//原分块文件
                File sourceFile = new File(fileUploadTempDir, fileName);
                RandomAccessFile readFile = new RandomAccessFile(sourceFile, "rw");
                int chunksize = 3072;// 每次读取3072字节
                byte[] buf = new byte[chunksize];
                writeFile.seek(position);
                int byteCount = 0;
                while ((byteCount = readFile.read(buf)) != -1) {
                    // On a short read the buffer is replaced by an exact-size copy so write emits
                    // only byteCount bytes; later reads then use that smaller array.
                    if (byteCount != chunksize) {
                        byte[] tempBytes = new byte[byteCount];
                        System.arraycopy(buf, 0, tempBytes, 0, byteCount);
                        buf = tempBytes;
                    }
                    writeFile.write(buf);
                    position = position + byteCount;
                }
                readFile.close();
                // Each chunk is deleted once copied, so tmp is emptied as the merge proceeds.
                FileUtils.deleteQuietly(sourceFile);
            }
            writeFile.close();//合并成功
            retMap.put("code", "200");
        } catch (IOException e) {
            e.printStackTrace();//合并失败
            retMap.put("code", "500");
        }
        return retMap;
    }

}
