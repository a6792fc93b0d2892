/*
 * Wraps one uploaded multipart file; Lombok @Data generates its accessors.
 */
package com.solbedex.dockermanagement.lic.vo;

import lombok.Data;
import org.springframework.web.multipart.MultipartFile;

/**
 * lic 文件导入入参
 */
@Data
public class LicInfoFileImportInVo {

    private MultipartFile file;
}
