/*
 * Imports a licence file by reading the upload as text, decrypting it with the configured RSA
 * public key and checking its two expiry times. It then records the licence for its tenant:
 * LicScheduler state, a websocket push of the raw cipher text, TenantAttributeCache, an upsert
 * through LicMapper, the shared tenant list, and any dockerServices as static images in
 * DockerImageDao. Every failure inside the import becomes a failed RESTResult rather than a thrown
 * exception.
 */
package com.solbedex.dockermanagement.lic.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.solbedex.dockermanagement.core.common.TenantAttributeCache;
import com.solbedex.dockermanagement.core.response.RESTResult;
import com.solbedex.dockermanagement.dao.DockerImageDao;
import com.solbedex.dockermanagement.lic.LicScheduler;
import com.solbedex.dockermanagement.lic.common.Constants;
import com.solbedex.dockermanagement.lic.common.RsaKeyConstant;
import com.solbedex.dockermanagement.lic.mapper.LicMapper;
import com.solbedex.dockermanagement.lic.service.ILicFileService;
import com.solbedex.dockermanagement.lic.utils.FileUtil;
import com.solbedex.dockermanagement.lic.utils.RsaUtil;
import com.solbedex.dockermanagement.lic.vo.LicInfoFileImportInVo;
import com.solbedex.dockermanagement.websocket.WsMessageService;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LicFileServiceImpl implements ILicFileService {

    @Autowired
    private RsaKeyConstant rsaKeyConstant;

    @Autowired
    private LicMapper licMapper;

    @Autowired
    private LicScheduler licScheduler;

    /**
     * 导入 lic 文件
     *
     * @param inVo
     */
    @Override
    public RESTResult licInfoFileImport(LicInfoFileImportInVo inVo) throws UnknownHostException {
        try {
            String data = FileUtil.read(inVo.getFile().getInputStream());
            String response = RsaUtil.decryptByPublicKeyToLong(data, rsaKeyConstant.getPublicKey());
            JSONObject map = JSONObject.parseObject(response);
            // Rejects a payload that parses to a null or empty object or lacks effectiveTime;
            // parse errors instead reach the catch below.
            if (CollectionUtils.isEmpty(map) || !map.containsKey(Constants.EFFECTIVE_TIME)) {
                return RESTResult.fail("Lic文件内容错误");
            }
            // effectiveTime is the deadline for importing: once the current time is past it, the
            // file is refused.
            if (new Date().after(new SimpleDateFormat(Constants.TIME_FORMAT).parse(map.getString(Constants.EFFECTIVE_TIME)))) {
                return RESTResult.fail("Lic文件导入时间已过期");
            }
            String result = RsaUtil.decryptByPublicKeyToLong(data, rsaKeyConstant.getPublicKey());
            JSONObject temp = JSONObject.parseObject(result);
            String tenantId = temp.getString("tenantId");
            // A missing fileEffectiveTime makes parse throw, so the generic save-failure result is
            // returned instead of this message.
            if (new Date().after(new SimpleDateFormat(Constants.TIME_FORMAT).parse(map.getString(Constants.FILE_EFFECTIVE_TIME)))) {
                return RESTResult.fail("Lic文件时间已过期");
            }
            //授权文件过期时间
            if (!CollectionUtils.isEmpty(map) && map.containsKey(Constants.FILE_EFFECTIVE_TIME)) {
                Date fileEffectiveDate = new SimpleDateFormat(Constants.TIME_FORMAT).parse(map.getString(Constants.FILE_EFFECTIVE_TIME));
                // Stored in LicScheduler's static per-tenant state, alongside the flag set next on
                // the injected instance.
                LicScheduler.setFileEffectiveDate(tenantId, fileEffectiveDate);
            }
            licScheduler.setFlag(tenantId, true);
            /**
             * 用websocket 进行实时通知
             */
            WsMessageService.sendMessage("proxy", data);
            /**
             * lic 添加缓存
             */
            TenantAttributeCache.addLic(data);
            // Upsert keyed by tenant; the websocket message and cache entry have already gone out,
            // so a failure here leaves them in place.
            this.licMapper.licCipherTextCreateOrUpdate(tenantId, data);
            // Mutates the shared static tenant list directly; the contains check keeps a
            // re-imported tenant from being listed twice.
            ArrayList<String> tenantIds = TenantAttributeCache.tenantIds;
            if (!tenantIds.contains(tenantId)) {
                tenantIds.add(tenantId);
            }
            if (temp.containsKey("dockerServices")) {
                Object dockerServicesObject = temp.get("dockerServices");
                if (null != dockerServicesObject) {
                    // Round-tripping through a JSON string turns whatever element type fastjson
                    // produced into a JSONArray, and each element into a plain Map.
                    JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(dockerServicesObject));
                    List<Map<String, String>> dockerImages = new ArrayList<>();
                    jsonArray.forEach(service -> {
                        Map<String, String> dockerImage = JSONObject.parseObject(JSON.toJSONString(service), Map.class);
                        dockerImages.add(dockerImage);
                    });
                    String tenantName = temp.getString("lqLicName");
                    String domainName = temp.getString("domainName");
                    // 添加静态docker镜像
                    DockerImageDao.addTenant(tenantId, tenantName, domainName);
                    DockerImageDao.addDockerImageStatic(tenantId, dockerImages);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return RESTResult.fail("Lic文件保存失败");
        }

        return RESTResult.success();
    }


    /**
     * 获取 lic 信息
     */
    @Override
    public String getLicCipherText() {
        // Uses the mapper query that takes no tenantId, so the same cipher text is returned
        // whichever tenant asks.
        return licMapper.getLicCipherText();
    }

}
