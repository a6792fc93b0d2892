package com.solbedex.dockermanagement.core.response;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RESTResult<T> implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(RESTResult.class);

    private static final long serialVersionUID = 1L;

    public static final int SUCCESS = 200;

    public static final int FAIL = 500;

    // 状态码
    @Getter
    private int code;

    private String msg;

    private T data;

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public static <T> RESTResult<T> ok() {
        return create(null, SUCCESS, null);
    }

    public static <T> RESTResult<T> ok(T data) {
        return create(data, SUCCESS, null);
    }

    public static <T> RESTResult<T> ok(T data, String msg) {
        return create(data, SUCCESS, msg);
    }

    public static <T> RESTResult<T> fail() {
        return create(null, FAIL, null);
    }

    public static <T> RESTResult<T> fail(String msg) {
        return create(null, FAIL, msg);
    }

    public static <T> RESTResult<T> fail(T data) {
        return create(data, FAIL, null);
    }

    public static <T> RESTResult<T> fail(T data, String msg) {
        return create(data, FAIL, msg);
    }

    public static <T> RESTResult<T> fail(int code, String msg) {
        return create(null, code, msg);
    }

    private static <T> RESTResult<T> create(T data, int code, String msg) {
        RESTResult<T> result = new RESTResult<>();
        result.setCode(code);
        result.setData(data);
        result.setMsg(msg);
        return result;
    }

    public RESTResult<T> error500(String message) {
        this.msg = message;
        this.code = FAIL;
        return this;
    }

    public RESTResult<T> success(String message) {
        this.msg = message;
        this.code = RESTResult.SUCCESS;
        return this;
    }

    public static <T> RESTResult<T> success(T data) {
        RESTResult<T> serverResponseEntity = new RESTResult<>();
        serverResponseEntity.setData(data);
        serverResponseEntity.setCode(RESTResultEnum.OK.value());
        return serverResponseEntity;
    }

    public static <T> RESTResult<T> success() {
        RESTResult<T> serverResponseEntity = new RESTResult<>();
        serverResponseEntity.setCode(RESTResultEnum.OK.value());
        serverResponseEntity.setMsg(RESTResultEnum.OK.getMsg());
        return serverResponseEntity;
    }

    public static <T> RESTResult<T> successOk(String message) {
        RESTResult<T> serverResponseEntity = new RESTResult<>();
        serverResponseEntity.setMsg(message);
        serverResponseEntity.setCode(RESTResultEnum.OK.value());
        return serverResponseEntity;
    }

    public RESTResult<T> error500(String message, T data) {
        this.msg = message;
        this.code = RESTResult.FAIL;
        this.data = data;
        return this;
    }

    public RESTResult<T> successOk(String message, T data) {
        this.msg = message;
        this.code = RESTResultEnum.OK.value();
        this.data = data;
        return this;
    }

    public RESTResult<T> successOk(T data) {
        this.code = RESTResultEnum.OK.value();
        this.data = data;
        return this;
    }

    public boolean isSuccess() {
        return Objects.equals(RESTResultEnum.OK.value(), this.code);
    }


    public static <T> RESTResult<T> fail(RESTResultEnum resultEnum) {
        log.error(resultEnum.toString());
        RESTResult<T> result = new RESTResult<>();
        result.setMsg(resultEnum.getMsg());
        result.setCode(resultEnum.value());
        return result;
    }

    public static <T> RESTResult<T> fail(RESTResultEnum resultEnum, T data) {
        log.error(resultEnum.toString());
        RESTResult<T> result = new RESTResult<>();
        result.setMsg(resultEnum.getMsg());
        result.setCode(resultEnum.value());
        result.setData(data);
        return result;
    }

    public static <T> RESTResult<T> transform(RESTResult<?> oldRESTResult) {
        RESTResult<T> result = new RESTResult<>();
        result.setMsg(oldRESTResult.getMsg());
        result.setCode(oldRESTResult.getCode());
        log.error(result.toString());
        return result;
    }

    /**
     * 参数错误401
     *
     * @return RESTResult
     */
    public static Object badArgument() {
        return fail(401, "参数不对");
    }

    /**
     * 参数错误401
     *
     * @param msg msg
     * @return RESTResult
     */
    public static Object badArgument(String msg) {
        return fail(401, msg);
    }

    /**
     * 参数错误402
     *
     * @return RESTResult
     */
    public static Object badArgumentValue() {
        return fail(402, "参数值不对");
    }

    /**
     * 更新失效504
     *
     * @return RESTResult
     */
    public static Object updatedDateExpired() {
        return fail(504, "更新数据已经失效");
    }

    /**
     * 更新失败505
     *
     * @return RESTResult
     */
    public static Object updatedDataFailed() {
        return fail(505, "更新数据失败");
    }

    /**
     * 未登陆501
     *
     * @return RESTResult
     */
    public static RESTResult<Object> unlogin() {
        return fail(501, "请登录");
    }

    @Override
    public String toString() {
        return "{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
