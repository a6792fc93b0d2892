/*
 * Contract for the licence service: import an uploaded licence file and report the outcome as a
 * RESTResult, and fetch the stored licence cipher text.
 */
package com.solbedex.dockermanagement.lic.service;

import com.solbedex.dockermanagement.core.response.RESTResult;
import com.solbedex.dockermanagement.lic.vo.LicInfoFileImportInVo;

import java.net.UnknownHostException;

public interface ILicFileService {

    /**
     * 导入 lic 文件
     *
     * @param inVo
     */
    RESTResult licInfoFileImport(LicInfoFileImportInVo inVo) throws UnknownHostException;


    /**
     * 获取 lic 信息
     */
    String getLicCipherText();
}
