package com.solbedex.dockermanagement.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.core.util.DockerClientUtils;
import com.solbedex.dockermanagement.lic.common.RsaKeyConstant;
import com.solbedex.dockermanagement.lic.mapper.LicMapper;
import com.solbedex.dockermanagement.lic.utils.RsaUtil;
import com.solbedex.dockermanagement.lic.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 初始化 DockerImage Dao
 */
@Component
public class DockerImageDao {

    @Autowired
    private LicMapper licMapper;
    @Autowired
    private RsaKeyConstant rsaKeyConstant;

    public static LinkedHashMap<String, List<Map<String, String>>> dockerImagesMap = new LinkedHashMap<>();

    private static Map<String, Map<String, String>> tenantIdName = new LinkedHashMap<>();

    public static List<Map<String, String>> dockerImages = new ArrayList<>();

    @Autowired
    private DataSource dataSource;


    @PostConstruct
    public void init() throws Exception {

        try {
            List<String> licCipherTexts = licMapper.licCipherTextList();
            if (licCipherTexts == null || licCipherTexts.isEmpty()){
                return;
            }
            for (String licCipherText : licCipherTexts){
                if (StringUtil.isNotBlank(licCipherText)) {
                    String result = RsaUtil.decryptByPublicKeyToLong(licCipherText, rsaKeyConstant.getPublicKey());
                    JSONObject temp = JSONObject.parseObject(result);
                    if (temp.containsKey("dockerServices")){
                        Object dockerServicesObject = temp.get("dockerServices");
                        String tenantId = temp.getString("tenantId");
                        String tenantName = temp.getString("lqLicName");
                        String domainName = temp.getString("domainName");
                        if (null != dockerServicesObject){
                            JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(dockerServicesObject));
                            List<Map<String, String>> dockerImages = new ArrayList<>();
                            jsonArray.forEach(service -> {
                                Map<String, String> dockerImage = JSONObject.parseObject(JSON.toJSONString(service), Map.class);
                                dockerImages.add(dockerImage);
                            });
                            addDockerImageStatic(tenantId, dockerImages);
                            addTenant(tenantId, tenantName, domainName);
                        }
                    }

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public List<Map<String, String>> getAll(String tenantId){
        if (tenantId == null) {
            if (dockerImagesMap.isEmpty()) {
                return new ArrayList<>();
            } else {
                Iterator iterator = dockerImagesMap.values().iterator();
                if (iterator.hasNext()) {
                    List<Map<String, String >> maps = (List<Map<String, String >>)iterator.next();
                    return maps;
                }
            }
        }
        return dockerImagesMap.get(tenantId);
    }

    public  List<Map<String, String>> getTenant() {
        return new ArrayList<>(tenantIdName.values());
    }

    public static Boolean addTenant(String tenantId, String tenantName, String domainName){
        if (tenantId == null){
            tenantId = "";
        }
        Map<String, String> map = new HashMap<>();
        map.put("tenantId", tenantId);
        map.put("tenantName", tenantName);
        map.put("domainName", domainName);
        tenantIdName.put(tenantId, map);
        return true;
    }

    public  static Boolean addDockerImageStatic(String tenantId, List<Map<String, String>> maps){
        if (tenantId == null){
            tenantId = "";
        }
        for (Map<String, String > f: maps) {
            f.put("codeName", DockerClientUtils.getTenantDockerName(tenantId, f.get("name")));
        }
        dockerImagesMap.put(tenantId, maps);
        return true;
    }

    @Deprecated
    public  List<Map<String, String>> getAll(){
        return dockerImages;
    }

    @Deprecated
    public  Boolean addDockerImage(Object id, String name, String contextPath, String version){
        Map<String, String> map = new HashMap<>();
        map.put("id", id.toString());
        map.put("name", name);
        map.put("contextPath", contextPath);
        map.put("version", version);
        dockerImages.add(map);
        return true;
    }


}
