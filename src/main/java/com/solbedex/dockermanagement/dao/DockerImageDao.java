/*
 * Keeps each tenant's docker service list and tenant details in static maps, filled at startup
 * from encrypted lic records. init decrypts every stored ciphertext with the configured public
 * key, reads its dockerServices array and tenant fields, and registers them through
 * addDockerImageStatic and addTenant. getAll and getTenant then answer from those maps. The maps
 * are static and shared, and a later record for the same tenant id replaces the earlier entry.
 */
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DockerImageDao {
    @Autowired
    private LicMapper licMapper;

    @Autowired
    private RsaKeyConstant rsaKeyConstant;

    // 租户id和DockerImage集合的Map对象
    public static LinkedHashMap<String, List<Map<String, String>>> dockerImagesMap = new LinkedHashMap<String, List<Map<String, String>>>();

    // 租户id和名称的Map集合--用来存储所有的租户信息
    private static Map<String,Map<String, String>> tenantIdName = new LinkedHashMap<String,Map<String, String>>();
    public static List<Map<String, String>> dockerImages = new ArrayList<>();

    @Autowired
    private DataSource dataSource;


    /**
     * 初始化此类，去数据库获取所有docker服务依赖数据
     *
     * @throws Exception
     */
    @PostConstruct
    public void init() throws Exception {
        try {
            // 获取所有lic秘钥文件内容（密文）
            List<String> licCipherTexts = licMapper.licCipherTextList();
            // With no lic records, both maps stay empty and nothing is registered.
            if(licCipherTexts == null || licCipherTexts.isEmpty()){
                return;
            }
            // 遍历所有密文进行解密相关操作
            for (String licCipherText : licCipherTexts) {
                if (StringUtil.isNotBlank(licCipherText)) {
                    // 密文公钥解密
                    String result = RsaUtil.decryptByPublicKeyToLong(licCipherText, rsaKeyConstant.getPublicKey());
                    JSONObject temp = JSONObject.parseObject(result);
                    // A lic without dockerServices contributes neither images nor tenant info.
                    if (!temp.containsKey("dockerServices")) {
                        continue;
                    }
                    Object dockerServicesObject = temp.get("dockerServices");
                    String tenantId = temp.getString("tenantId");
                    String tenantName = temp.getString("lqLicName");
                    String domainName = temp.getString("domainName");
                    if(null != dockerServicesObject){
                        // Round-tripping through a JSON string yields a JSONArray whatever
                        // concrete type fastjson returned for the field, and each element is
                        // converted to a Map the same way.
                        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(dockerServicesObject));
                        List<Map<String, String>> dockerImages = new ArrayList<>();
                        jsonArray.forEach(service->{
                            Map<String,String> dockerImage = JSONObject.parseObject(JSON.toJSONString(service),Map.class);
                            dockerImages.add(dockerImage);
                        });
                        // Images are registered before the tenant; addDockerImageStatic also adds
                        // a codeName to every map.
                        addDockerImageStatic(tenantId, dockerImages);
                        addTenant(tenantId, tenantName, domainName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 返回租户的docker服务集合，tenantId为空时返回第一个租户的集合
    public List<Map<String, String>> getAll(String tenantId) {
        // A null id falls back to the first inserted tenant's list; for example, with tenants t1
        // then t2, getAll(null) returns t1's list.
        if(tenantId == null){
            if(dockerImagesMap.isEmpty()){
                return new ArrayList<Map<String, String>>();
            }else{
                Collection<List<Map<String,String>>> valuesCollection =  dockerImagesMap.values();
                Iterator<List<Map<String,String>>> lit = valuesCollection.iterator();
                while(lit.hasNext()){
                    List<Map<String,String>> maps = lit.next();
                    return maps;
                }
            }
        }
        // Both branches return the stored list itself, so changes a caller makes to it change the
        // cache.
        List<Map<String,String>> maps =  dockerImagesMap.get(tenantId);
        return maps==null?new ArrayList<Map<String,String>>():maps;
    }

    /**
     * 获取租户信息
     * @return
     */
    public List<Map<String, String>> getTenant() {
        // The list is new, but the tenant maps inside it are the stored instances.
        return new ArrayList<Map<String, String>>(tenantIdName.values());
    }


    /**
     * @description: 添加Tenant信息内容到Map容器中
     * @methodName: addTenant
     * @params: [tenantId, tenantName, domainName]
     * @return: java.lang.Boolean
     */
    public static Boolean addTenant(String tenantId, String tenantName, String domainName) {
        if(tenantId == null){
            // Null ids are stored under the empty-string key, the same as in addDockerImageStatic.
            tenantId = "";
        }

        Map<String,String> map = new HashMap<>();
        map.put("tenantId", tenantId);
        map.put("tenantName", tenantName);
        map.put("domainName", domainName);

        tenantIdName.put(tenantId, map);
        return true;
    }

    public static Boolean addDockerImageStatic(String tenantId,List<Map<String, String>> maps){
        if(tenantId == null){
            tenantId = "";
        }
        // 添加codeName字段属性

        for (Map<String, String> f: maps) {
            // codeName is derived per image from the tenant id and the image name, and is written
            // into the caller's map in place.
            f.put("codeName", DockerClientUtils.getTenantDockerName(tenantId,f.get("name")));
        }
        // This replaces any earlier list for the tenant rather than merging with it.
        dockerImagesMap.put(tenantId,maps);
        return true;
    }


    @Deprecated
    public List<Map<String, String>> getAll() {
        return dockerImages;
    }

    @Deprecated
    public Boolean addDockerImage(Object id, String name, String contextPath, String version) {
        Map<String,String> map = new HashMap<>();
        map.put("id",id.toString());
        map.put("name",name);
        map.put("contextPath",contextPath);
        map.put("version",version);
        dockerImages.add(map);
        return true;
    }

}
