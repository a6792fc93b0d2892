/*
 * Spring bean exposing the configured lic.public-key value; the ':' default lets the context start
 * when the property is not set.
 */
package com.solbedex.dockermanagement.lic.common;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * lic 验证用的 RSA 公钥，取自配置 lic.public-key
 */
@Component
public class RsaKeyConstant {

    @Value("${lic.public-key:}")
    private String publicKey;

    public String getPublicKey() {
        return publicKey;
    }
}
