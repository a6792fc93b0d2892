/*
 * Keeps license strings and rebuilds the per-tenant proxy routes from them. Spring creates the
 * component and its setters copy the injected ProxyServletConfiguration and RsaKeyConstant into
 * static fields, so the static RestartProxy works only after that injection. Licenses are added
 * with addLic, which ignores duplicates, and RestartProxy walks the list, decrypting each entry
 * with the public key, reading its JSON and passing the tenant's effective time and service list
 * to the proxy configuration.
 */
package com.solbedex.dockermanagement.core.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.core.util.DockerClientUtils;
import com.solbedex.dockermanagement.lic.common.RsaKeyConstant;
import com.solbedex.dockermanagement.lic.utils.RsaUtil;
import com.solbedex.dockermanagement.proxy.ProxyServletConfiguration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class TenantAttributeCache {

    private static final Logger log = LoggerFactory.getLogger(TenantAttributeCache.class);

    public static ArrayList<String> tenantIds= new ArrayList<>();


    /**
     * Insertion-ordered list of raw license strings; getLic returns this same list, not a copy, so
     * callers see and can change it.
     */
    private static List<String> LIC = new ArrayList<>();

    private static  ProxyServletConfiguration proxyServletConfiguration;

    private static RsaKeyConstant rsaKeyConstant;

    public static void addLic(String lic) {
        if (!LIC.contains(lic)) {
            LIC.add(lic);
        }
    }

    public static List<String> getLic() {
        return LIC;
    }

    /**
     * Setter injection on the instance writes a static field, giving the static methods access to
     * the bean.
     */
    @Autowired
    public void setProxyServletConfiguration(ProxyServletConfiguration proxyServletConfiguration) {
        TenantAttributeCache.proxyServletConfiguration = proxyServletConfiguration;
    }

    @Autowired
    public void setRsaKeyConstant(RsaKeyConstant rsaKeyConstant) {
        TenantAttributeCache.rsaKeyConstant = rsaKeyConstant;
    }

    //重启代理
    public static void RestartProxy() {
        log.info("<===刷新代理");
        for (String lic : getLic()) {
            if (StringUtils.isNotBlank(lic)) {
                try{
                    // The license is decrypted with the public key into JSON text; a failure here
                    // or in any later step is caught below, so the remaining licenses are still
                    // processed.
                    String result = RsaUtil.decryptByPublicKeyToLong(lic, rsaKeyConstant.getPublicKey());
                    JSONObject temp = JSONObject.parseObject(result);
                    String tenantId = temp.getString("tenantId");
                    // A license without tenantId is handled as the empty tenant id.
                    if (tenantId == null) tenantId = "";
                    if (!CollectionUtils.isEmpty(temp) && temp.containsKey("fileEffectiveTime")) {
                        // The text must follow the yyyy-MM-dd HH:mm:ss pattern, otherwise parse
                        // throws ParseException and the rest of this license is skipped.
                        proxyServletConfiguration.SetFileEffectiveDate(tenantId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(temp.getString("fileEffectiveTime")));
                    }
                    if (temp.containsKey("dockerServices")) {
                        Object dockerServicesObject = temp.get("dockerServices");
                        String domainName = temp.getString("domainName");
                        if (null != dockerServicesObject) {
                            // Round-tripping through JSON text turns whatever dockerServices holds
                            // into a JSONArray, and each element into a plain Map of strings.
                            JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(dockerServicesObject));
                            List<Map<String, String>> dockerImages = new ArrayList<Map<String, String>>();
                            jsonArray.forEach(service -> {
                                Map<String, String> dockerImage = (Map<String, String>) JSONObject.parseObject(JSON.toJSONString(service), Map.class);
                                dockerImages.add(dockerImage);
                            });
                            // Copied to a new local because tenantId is reassigned above and a
                            // lambda may capture only effectively final variables.
                            String finalTenantId = tenantId;
                            // Each service gets a codeName built from the tenant id and its name
                            // before the list goes to proxy together with the license's
                            // domainName.
                            dockerImages.forEach(f -> f.put("codeName", DockerClientUtils.getTenantDockerName(finalTenantId, f.get("name"))));
                            log.info("<===加载代理");
                            proxyServletConfiguration.proxy(tenantId,domainName, dockerImages);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

    }


}
