/*
 * Exposes three POST endpoints under /api for licence handling: importing an uploaded licence
 * file, reporting this host's MAC address, and returning the stored licence cipher text. Import
 * and lookup are delegated to ILicFileService, while the MAC lookup is done here.
 */
package com.solbedex.dockermanagement.lic.controller;

import com.solbedex.dockermanagement.core.response.RESTResult;
import com.solbedex.dockermanagement.lic.service.ILicFileService;
import com.solbedex.dockermanagement.lic.utils.LocalMacUtil;
import com.solbedex.dockermanagement.lic.vo.LicInfoFileImportInVo;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class LicFileController {

    @Autowired
    private ILicFileService licFileService;


    /**
     * 导入 lic 文件
     *
     * @param inVo
     */
    @PostMapping("/lic/info/file/import")
    public RESTResult licInfoFileImport(@ModelAttribute LicInfoFileImportInVo inVo) throws UnknownHostException {
        // Validation failures come back from the service as a failed RESTResult, not as
        // exceptions.
        return licFileService.licInfoFileImport(inVo);
    }


    /**
     * 获取本地 mac 地址
     */
    @PostMapping("/lic/info/mac")
    public RESTResult licInfoMac() throws UnknownHostException, SocketException {
        // Capacity 1 since the map holds one entry; its key equals the value of
        // Constants.MAC_ADDRESS but is written as a literal.
        Map<String, Object> request = new HashMap<>(1);
        request.put("macAddress", LocalMacUtil.getLocalMac(InetAddress.getLocalHost()));
        return RESTResult.ok(request);
    }


    /**
     * 获取 lic 信息
     */
    @PostMapping("/lic/info/lic")
    public RESTResult licInfo() throws UnknownHostException, SocketException {
        // The cipher text is wrapped and returned as stored, without decrypting it.
        String lic = licFileService.getLicCipherText();
        return RESTResult.ok(lic);
    }


}
