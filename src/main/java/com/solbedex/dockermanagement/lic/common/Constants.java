/*
 * Shared constants for the licence module: small integers, the date pattern used to parse licence
 * times, and the JSON keys read from decrypted licence content and from response maps.
 */
package com.solbedex.dockermanagement.lic.common;

public interface Constants {

    Integer ZERO = 0;

    Integer ONE = 1;

    Integer TWO = 2;

    Integer THREE = 3;
    /**
     * 时间格式
     */
    String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * 文件格式
     */
    String FILE_FORMAT = "lic.tmp";

    /**
     * 许可证导入时间
     */
    String EFFECTIVE_TIME = "effectiveTime";

    /**
     * 授权文件过期时间
     */
    String FILE_EFFECTIVE_TIME = "fileEffectiveTime";

    /**
     * 验证间隔
     */
    String VERIFICATION_INTERVAL = "verificationInterval";

    String CODE_NAME = "code";

    String SUCCESS_CODE = "200";

    String MAC_ADDRESS = "macAddress";

    String DATA_NAME = "data";
}
