package com.solbedex.dockermanagement.lic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.solbedex.dockermanagement.core.common.TenantAttributeCache;
import com.solbedex.dockermanagement.core.util.JsonUtil;
import com.solbedex.dockermanagement.core.util.RestTemplateUtil;
import com.solbedex.dockermanagement.lic.common.RsaKeyConstant;
import com.solbedex.dockermanagement.lic.mapper.LicMapper;
import com.solbedex.dockermanagement.lic.utils.RsaUtil;
import com.solbedex.dockermanagement.lic.utils.StringUtil;
import com.solbedex.dockermanagement.service.IDockerImageService;
import com.solbedex.dockermanagement.websocket.WsMessageService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class LicScheduler {
    private final static Logger log = LoggerFactory.getLogger(LicScheduler.class);

    // 线程池 定时任务
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(5,
            new ThreadFactoryBuilder().setNameFormat("lic-pool-%d").build());
    private static LinkedHashMap<String, ScheduledFuture<?>> scheduledFutureMap = new LinkedHashMap<>();
    // 线程池 定时任务对象
    private ScheduledFuture<?> future = null;

    // 系统是否运行
    private static LinkedHashMap<String, Boolean> flagMap = new LinkedHashMap<String, Boolean>();

    //当前服务器MAC地址
    private static LinkedHashMap<String, String> macAddress = new LinkedHashMap<String, String>();


    @Autowired
    private LicMapper licMapper;
    // rsa私钥和公钥
    @Autowired
    private RsaKeyConstant rsaKeyConstant;

    @Autowired
    private IDockerImageService dockerImageService;

    private LinkedHashMap<String, Date> fileEffectiveDateMap = new LinkedHashMap<>();

    public String getMacAddress(String tenantId) {
        return macAddress.get(tenantId);
    }

    public String setMacAddress(String tenantId, String macAddres) {
        return macAddress.put(tenantId, macAddres);
    }


    public boolean isFlag(String tenantId) {
        System.out.println("<========"+flagMap);
        if (!flagMap.containsKey(tenantId)) {
            return false;
        }
        return flagMap.get(tenantId);
    }

    public void setFlag(String tenantId, boolean flag) {
        flagMap.put(tenantId, flag);
        System.out.println("flagMap" + flagMap);
    }

    /**
     * init()方法会在项目启动时执行
     */
    @PostConstruct
    public void init() {
        try {
            // 获取所有lic秘钥文件内容（密文）
            List<String> licCipherTexts = licMapper.licCipherTextList();
            ArrayList<String> tenantIds = TenantAttributeCache.tenantIds;
            // 列验证间隔时长
            Integer seconds = 60;
            // 遍历所有密文进行解密相关操作
            for (String licCipherText : licCipherTexts) {
                if (StringUtil.isNotBlank(licCipherText)) {
                    if (!WsMessageService.lic.contains(licCipherText)) {
                        WsMessageService.lic.add(licCipherText);
                    }
                    // 密文公钥解密
                    String result = RsaUtil.decryptByPublicKeyToLong(licCipherText, rsaKeyConstant.getPublicKey());
                    JSONObject map = JSONObject.parseObject(result);
                    String tenantId = map.getString("tenantId");
                    if (!tenantIds.contains(tenantId)) {
                        tenantIds.add(tenantId);
                    }
                    // 如果map对象为空或不含该键，则不处理
                    if (!CollectionUtils.isEmpty(map) && map.containsKey("verificationInterval")) {
                        if (!tenantIds.contains(tenantId)) {
                            tenantIds.add(tenantId);
                        }
                        seconds = Integer.parseInt(map.getString("verificationInterval"));
                    }

                    // 如果map对象为空或不含该键，则不处理
                    if (!CollectionUtils.isEmpty(map) && map.containsKey("macAddress")) {
                        setMacAddress(tenantId, map.getString("macAddress"));
                    }

                    if (!CollectionUtils.isEmpty(map) && map.containsKey("fileEffectiveTime")) {
                        Date fileEffectiveDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(map.getString("fileEffectiveTime"));
                        fileEffectiveDateMap.put(tenantId, fileEffectiveDate);
                    }
                }

                setLicScheduler(seconds, tenantIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     *
     * @param seconds 定时器频率参数（秒为单位）
     * @param tenantIds 租户ID集合
     */
    public void setLicScheduler(Integer seconds, ArrayList<String> tenantIds) {
        if(StringUtil.isNotNull(future)){
            future.cancel(false);
        }
        future = scheduledExecutorService.scheduleAtFixedRate(new ScanScheduledExecutor(tenantIds, this, rsaKeyConstant.getPublicKey()), 1, seconds, TimeUnit.SECONDS);
    }

    /**
     * 验证lic授权状态线程执行内容
     */
    static class ScanScheduledExecutor implements Runnable {
        private String publicKey;
        private LicScheduler licScheduler;
        // 租户id集合
        private ArrayList<String> tenantIds;


        public ScanScheduledExecutor(ArrayList<String> tenantIds, LicScheduler licScheduler, String publicKey) {
            this.publicKey = publicKey;
            this.licScheduler = licScheduler;
            this.tenantIds = tenantIds;
        }

        @Override
        public void run() {
            for (String tenantId : tenantIds) {
                try {
                    Date date = new Date();
                    Date when = licScheduler.fileEffectiveDateMap.get(tenantId);
                    // 未超过授权文件生效时间时在线验证授权；否则置为未授权，上报后结束本轮验证
                    if(when == null || !date.after(when)){
                        Map<String, Object> request = new HashMap(2);
                        String macAddress = null;
                        if (macAddress == null) {
                            macAddress = licScheduler.getMacAddress(tenantId);
                        }

                        request.put("macAddress", macAddress);
                        request.put("source", "integrate");

                        Map<String, Object> map = new HashMap<>(1);
                        map.put("data", RsaUtil.encryptByPublicKeyToLong(JsonUtil.toString(request), publicKey));
                        // 访问授权中心验证接口
                        String result = String.valueOf(RestTemplateUtil.postRest("https://license.example:86/lic/api/lic/online/verification", map).getBody());
                        // 替换掉响应结果中的引号
                        result = result.replace("\"","");
                        // 对结果进行公钥解密
                        Map<String,Object> temp = JsonUtil.toMap(RsaUtil.decryptByPublicKeyToLong(result,publicKey),String.class,Object.class);
                        // 判断响应对象以及响应对象中的键值是否合法
                        if(!CollectionUtils.isEmpty(temp) && temp.containsKey("data") && StringUtil.isNotNull(temp.get("data"))){
                            // 获取签名字符串
                            String sign = String.valueOf(temp.get("data"));
                            // 清空签名对象值
                            temp.put("data",new Object());
                            // 响应中的签名验证
                            if(RsaUtil.verifySign(publicKey,JSON.toJSONString(temp),sign)){
                                // 设置授权结果
                                if(temp.containsKey("code")){
                                    licScheduler.setFlag(tenantId, Integer.parseInt(String.valueOf(temp.get("code"))) == 200);
                                }else{
                                    licScheduler.setFlag(tenantId, false);
                                }
                            }
                        }
                    }else{
                        licScheduler.setFlag(tenantId, false);
                        Map<String, Object> request = new HashMap(4);
                        String macAddress = null;
                        if (macAddress == null) {
                            macAddress = licScheduler.getMacAddress(tenantId);
                        }

                        request.put("macAddress", macAddress);
                        request.put("source", "integrate");
                        request.put("requestDate", date);
                        request.put("licDate", when);
                        Map<String, Object> map = new HashMap<>(1);
                        map.put("data", RsaUtil.encryptByPublicKeyToLong(JsonUtil.toString(request), publicKey));
                        // 访问授权中心验证接口
                        RestTemplateUtil.postRest("https://license.example:86/lic/api/lic/online/verification", map).getBody();
                        break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
