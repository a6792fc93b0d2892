/*
 * Collects progress messages for container operations per tenant: a static map gives each tenant
 * one shared message list, while each instance keeps one operation record per image name. Callers
 * get an instance through create and call logStart for an image before any other per-image method.
 * They then append messages through addLog and its wrappers, close the record with logEnd, and
 * persist every record with logsSave. Each message passed to addLog goes both into that image's
 * record and into the tenant's shared list.
 */
package com.solbedex.dockermanagement.tools;

import com.solbedex.dockermanagement.entity.OperateLog;
import com.solbedex.dockermanagement.service.IOperateLogService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MessageTools {
    private IOperateLogService operateLogService;
    /**
     * Shared by every instance and by MessageList; a tenant's entry is created on first access and
     * reused after that.
     */
    private static  LinkedHashMap<String,List<String>> MESSAGE_LIST_TENANT =new LinkedHashMap<>(16);
    private List<String> messageList;
    /**
     * Returns the same list object that the constructor gives instances of that tenant, so
     * messages added through any instance show up here.
     */
    public static List MessageList(String tenantId) {
        if(!MESSAGE_LIST_TENANT.containsKey(tenantId)){
            MESSAGE_LIST_TENANT.put(tenantId,new ArrayList<>());
        }
        return MESSAGE_LIST_TENANT.get(tenantId);
    }
    private Map<String,OperateLog> operateLogMap = new HashMap<>();
    private String tenantId;

    private MessageTools(String tenantId, IOperateLogService operateLogService) {
        this.tenantId = tenantId;
        this.operateLogService = operateLogService;
        // Reuses an existing list so that all instances for one tenant append to a single list.
        if(!MESSAGE_LIST_TENANT.containsKey(tenantId)){
            messageList =new ArrayList<>();
            MESSAGE_LIST_TENANT.put(tenantId,messageList);
        }else{
            messageList = MESSAGE_LIST_TENANT.get(tenantId);
        }
    }

    public static MessageTools create(String tenantId, IOperateLogService operateLogService) {
        return new MessageTools(tenantId,operateLogService);
    }

    /**
     * 启动操作
     * @param  imageName
     */
    public void logStart(String imageName){
        OperateLog operateLog = new OperateLog();
        operateLog.setTenantId(this.tenantId);
        operateLog.setOperationTime(LocalDateTime.now());
        operateLog.setOperateLog(new ArrayList<>());
        operateLog.setStats(0);
        operateLog.setImageName(imageName);
        operateLog.setOperateLog(new ArrayList<>());
        // Calling logStart again with the same image name replaces the earlier record in this
        // instance.
        operateLogMap.put(imageName,operateLog);
    }
    public void clear(){
        // Empties the list shared by the whole tenant, not only the messages this instance added.
        this.messageList.clear();
    }

    /**
     * 单独设置状态
     * @param imageName
     * @param stats
     */
    public void setStatsLog(String imageName,int stats){
        OperateLog operateLog = operateLogMap.get(imageName);
        operateLog.setStats(stats);
    }

    public void addLog(String imageName, String value){
        // Throws NullPointerException if logStart was not called for this image name on this
        // instance.
        OperateLog operateLog = operateLogMap.get(imageName);
        List<String> logMessages = operateLog.getOperateLog();
        logMessages.add(value);
        messageList.add(value);
    }

    public void setMessage(String value){
        messageList.add(value);
    }


    /**
     * 普通结束操作
     * @param imageName
     * @return
     */
    public OperateLog logEnd(String imageName){
        OperateLog operateLog = operateLogMap.get(imageName);
        operateLog.setEndTime(LocalDateTime.now());
        return operateLog;
    }

    /**
     * 结束操作
     * @param imageName
     * @param stats
     * @return
     */
    public OperateLog logEnd(String imageName,int stats){
        OperateLog operateLog = operateLogMap.get(imageName);
        operateLog.setStats(stats);
        operateLog.setEndTime(LocalDateTime.now());
        return operateLog;
    }

    /**
     * 镜像拉取启动
     * @param imageName
     */
    public void logImagePull(String imageName){
        addLog(imageName,imageName+"镜像拉取开始");
    }

    /**
     * 镜像拉取结束
     * @param imageName
     * @param stats
     * @param message
     */
    public void logImagePullEnd(String imageName,int stats ,String message){
        // A stats value of 1 counts as success and puts the image name in the message; any other
        // value records the message as a pull error.
        if(stats ==  1){
            addLog(imageName,"镜像"+imageName+message);
        }else {
            addLog(imageName,"镜像拉取报错"+message);
        }

    }

    /**
     * 容器创建启动
     * @param imageName
     */
    public void logContainerCreate(String imageName){
        addLog(imageName,imageName+"容器创建开始");
    }

    /**
     * 容器创建结束
     * @param imageName
     * @param stats
     * @param message
     */
    public void logContainerCreateEnd(String imageName,int stats ,String message){
        if(stats ==  1){
            addLog(imageName,"容器"+imageName+message);
        }else {
            addLog(imageName,"容器创建异常,Message:"+message);
        }
    }

    public void logsSave(){
        for(OperateLog operateLog : operateLogMap.values()){
            // A failing save is printed and skipped, so the remaining records are still attempted.
            try {
                operateLogService.save(operateLog);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
}
