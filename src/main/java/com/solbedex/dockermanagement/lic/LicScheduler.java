/*
 * Keeps per-tenant license state in static maps and rechecks it on a timer. At startup, init
 * decrypts each stored license cipher text with the public key, records the tenant id, MAC address
 * and effective date, and schedules ScanScheduledExecutor. Each run sets a tenant's flag from its
 * stored effective date, then calls remoteVerification. That method posts an encrypted request,
 * checks the signed reply, sets the flag from its code and stores any returned license. isFlag
 * reads the resulting flag for a tenant.
 */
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

    private static final Logger log = LoggerFactory.getLogger(LicScheduler.class);

    /**
     * A pool of five threads with named threads; scheduledFuture holds the handle of the periodic
     * check.
     */
    private ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(5, new ThreadFactoryBuilder().setNameFormat("lic-pool-%d").build());

    private static LinkedHashMap<String, ScheduledFuture<?>> scheduledFutureMap = new LinkedHashMap<>();

    /**
     * setLicScheduler cancels this handle before scheduling a replacement.
     */
    private ScheduledFuture<?> scheduledFuture = null;

    /**
     * Maps a tenant id to whether its license is currently valid; setFlag writes it and isFlag
     * reads it, and it is static so all instances share it.
     */
    private static LinkedHashMap<String, Boolean> flagMap = new LinkedHashMap<>();

    private static LinkedHashMap<String, String> macAddress = new LinkedHashMap<>();

    @Autowired
    private LicMapper licMapper;
    @Autowired
    private RsaKeyConstant rsaKeyConstant;
    @Autowired
    private IDockerImageService dockerImageService;

    /**
     * Maps a tenant id to the effective date parsed from "fileEffectiveTime"; once the current
     * time is after this date, the tenant is flagged invalid.
     */
    private static LinkedHashMap<String, Date> fileEffectiveDateMap = new LinkedHashMap<>();

    public String getMacAddress(String tenantId){
        return macAddress.get(tenantId);
    }

    public String setMacAddress(String tenantId, String macAddres){
        return macAddress.put(tenantId, macAddres);
    }

    public static boolean isFlag(String tenantId){
        System.out.println("a:" + tenantId + "<========" + flagMap);
        // A tenant with no entry counts as unlicensed, which also avoids unboxing a missing value.
        if (!flagMap.containsKey(tenantId)) {
            return false;
        }
        return flagMap.get(tenantId);
    }

    public static void setFileEffectiveDate(String tenantId, Date date){
        fileEffectiveDateMap.put(tenantId, date);
    }

    public void setFlag(String tenantId, boolean flag) {
        flagMap.put(tenantId, flag);
        System.out.println("flagMap" + flagMap);
    }

    /**
     * Runnable that walks the tenant list on each scheduled tick.
     */
    static class ScanScheduledExecutor implements Runnable {
        private String publicKey;
        private LicScheduler licScheduler;
        private ArrayList<String> tenantIds;

        public ScanScheduledExecutor(ArrayList<String> tenantIds, LicScheduler licScheduler, String publicKey) {
            this.publicKey = publicKey;
            this.licScheduler = licScheduler;
            this.tenantIds = tenantIds;
        }

        @Override
        public void run() {
            TenantAttributeCache.RestartProxy();
            for (int i = 0; i < tenantIds.size(); i++) {
                String tenantId = tenantIds.get(i);
                try {
                    Date date = new Date();
                    Date when = fileEffectiveDateMap.get(tenantId);
                    // If a stored date has already passed, the flag becomes false; if it is still
                    // ahead, the flag becomes true; with no stored date, the flag is left
                    // unchanged.
                    if (when != null && date.after(when)){
                        licScheduler.setFlag(tenantId, false);
                    } else if (when != null) {
                        licScheduler.setFlag(tenantId, true);
                    }
                    boolean localVerification = false;
                    // A verified remote reply then overwrites the date-based flag set above.
                    try {
                        remoteVerification(licScheduler, tenantId, publicKey);
                    } catch (Exception e) {
                        // Exceptions whose message names the verification host are not printed,
                        // and the tenant falls back to the local date check.
                        if (e.getMessage() == null || !e.getMessage().contains("license.vendor.example")) {
                            e.printStackTrace();
                        }
                        localVerification = true;
                    }
                    // When the remote check fails, only the stored date decides; a passed date
                    // forces false and returns from run, so later tenants in the list are not
                    // checked on this tick.
                    if (localVerification) {
                        if (when != null && date.after(when)) {
                            licScheduler.setFlag(tenantId, false);
                            String macAddress = null;
                            if (macAddress == null) {
                                macAddress = licScheduler.getMacAddress(tenantId);
                            }
                            return;
                        }
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.getMessage() == null || !e.getMessage().contains("license.vendor.example")){
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Returns true only when the reply's signature verifies and it carries a code, and the flag is
     * true only when that code is 200. Network, decryption and parse failures propagate to the
     * caller.
     */
    public static boolean remoteVerification(LicScheduler licScheduler, String tenantId, String publicKey) throws Exception {
        boolean b = false;
        Map<String, Object> request = new HashMap<>(2);
        String macAddress = null;
        if (macAddress == null) {
            macAddress = licScheduler.getMacAddress(tenantId);
        }
        request.put("macAddress", macAddress);
        request.put("source", "integrate");
        boolean newLic = true;
        request.put("newLic", newLic);
        Map<String, Object> map = new HashMap<>(1);
        // The request JSON is encrypted with the public key and sent as the single "data" field.
        map.put("data", RsaUtil.encryptByPublicKeyToLong(JsonUtil.toString(request), publicKey));
        String result = String.valueOf((Object) RestTemplateUtil.postRest("https://license.vendor.example/lic/api/lic/online/verification", map).getBody());
        // Double quotes are removed from the body before decryption, so a cipher text returned as
        // a quoted JSON string decrypts as bare text.
        result = result.replace("\"", "");
        Map<String, Object> temp = JsonUtil.toMap(RsaUtil.decryptByPublicKeyToLong(result, publicKey), String.class, Object.class);
        if (!CollectionUtils.isEmpty(temp) && temp.containsKey("data") && StringUtil.isNotNull(temp.get("data"))) {
            // "data" carries the signature over the response with "data" replaced by an empty object
            String sign = String.valueOf(temp.get("data"));
            // The signature is checked against the fastjson serialization of this modified map, so
            // the key order and formatting must match what was signed.
            temp.put("data", new Object());
            if (RsaUtil.verifySign(publicKey, JSON.toJSONString(temp), sign)){
                if (temp.containsKey("code")){
                    // For example, code "200" gives true and "403" gives false; a non-numeric code
                    // throws NumberFormatException.
                    licScheduler.setFlag(tenantId, Integer.parseInt(String.valueOf(temp.get("code"))) == 200);
                    b = true;
                } else {
                    // If the signature verifies but there is no code, the flag is false and the
                    // method still returns false.
                    licScheduler.setFlag(tenantId, false);
                }

            }

            // A returned license cipher text is saved for the tenant, and its fileEffectiveTime
            // becomes the date that the scheduled task compares against.
            if (tenantId != null && newLic && temp.containsKey("lic")) {
                LicMapper licMapper = licScheduler.licMapper;
                licMapper.licCipherTextCreateOrUpdate(tenantId, temp.get("lic").toString());

                String response12 = RsaUtil.decryptByPublicKeyToLong(temp.get("lic").toString(), publicKey);
                JSONObject responseMap = JSONObject.parseObject(response12);
                if (!CollectionUtils.isEmpty(responseMap) && responseMap.containsKey("fileEffectiveTime")) {
                    // Any other date format throws ParseException, which propagates to the caller.
                    Date fileEffectiveDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(responseMap.getString("fileEffectiveTime"));
                    setFileEffectiveDate(tenantId, fileEffectiveDate);
                }
            }

        }

        return b;
    }

    /**
     * Runs after injection, so licMapper and rsaKeyConstant are available; any exception is
     * printed, and licenses after the failing one are not processed.
     */
    @PostConstruct
    public void init() {
        try {
            List<String> licCipherTexts = licMapper.licCipherTextList();
            // This is the shared cache list itself, so tenants added here are the same ones the
            // scheduled task iterates.
            ArrayList<String> tenantIds = TenantAttributeCache.tenantIds;
            // The interval defaults to 60 seconds unless a license carries "verificationInterval";
            // the last such value read wins.
            Integer seconds = 60;
            for (String licCipherText : licCipherTexts) {
                if (StringUtil.isNotBlank(licCipherText)) {
                    TenantAttributeCache.addLic(licCipherText);
					String result = RsaUtil.decryptByPublicKeyToLong(licCipherText, rsaKeyConstant.getPublicKey());
					JSONObject map = JSONObject.parseObject(result);
					String tenantId = map.getString("tenantId");

					if (!tenantIds.contains(tenantId)) {
                        tenantIds.add(tenantId);
                    }
					if (!CollectionUtils.isEmpty(map) && map.containsKey("verificationInterval")) {
					    if (!tenantIds.contains(tenantId)) {
                            tenantIds.add(tenantId);
                        }
						seconds = Integer.parseInt(
								map.getString("verificationInterval")
						);
					}
					if (!CollectionUtils.isEmpty(map) && map.containsKey("macAddress")) {
					    setMacAddress(tenantId, map.getString("macAddress"));
                    }
					if (!CollectionUtils.isEmpty(map) && map.containsKey("fileEffectiveTime")) {
						Date fileEffectiveDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(map.getString("fileEffectiveTime"));
						fileEffectiveDateMap.put(tenantId, fileEffectiveDate);
                    }
                }
                // Runs once per stored cipher text, and each call replaces the previous schedule,
                // so the final schedule uses the interval read so far; with no stored licenses,
                // nothing is scheduled.
                setLicScheduler(seconds, tenantIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels without interrupting a check already in progress, then starts a fixed-rate task that
     * first runs after 1 second and then every given number of seconds.
     */
    public void setLicScheduler(Integer seconds, ArrayList<String> tenantIds) {
        if (StringUtil.isNotNull(scheduledFuture)) {
            scheduledFuture.cancel(false);
        }
        scheduledFuture = this.scheduledExecutorService.scheduleAtFixedRate(
                new ScanScheduledExecutor(tenantIds, this, rsaKeyConstant.getPublicKey())
                , 1, seconds, TimeUnit.SECONDS);

    }

}
