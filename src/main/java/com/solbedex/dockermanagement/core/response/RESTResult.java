/*
 * Uniform response envelope with an integer code, a message and a typed payload. Static factories
 * build fresh instances, and instance methods overwrite fields on an existing instance and return
 * it for chaining. Success is judged only by the code equalling RESTResultEnum.OK's value, 200,
 * which matches SUCCESS. Every other code reads as failure, including the 401, 402, 501, 504 and
 * 505 used by the shortcut helpers. The enum-based fail variants and transform also log at error
 * level.
 */
package com.solbedex.dockermanagement.core.response;

import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
public class RESTResult<T> implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(RESTResult.class);

    private static final long serialVersionUID = 1L;

    public static final int SUCCESS = 200;
    public static final int FAIL = 500;

    /**
     * Numeric status: 200 means success and any other value failure, whether it comes from the
     * constants here, an explicit int or RESTResultEnum.
     */
    private int code;

    private String msg;

    private T data;

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(T data) {
        this.data = data;
    }

    public static <T> RESTResult<T> ok() {
        return restResult(null, SUCCESS, null);
    }

    public static <T> RESTResult<T> ok(T data) {
        return restResult(data, SUCCESS, null);
    }

    public static <T> RESTResult<T> ok(T data, String msg) {
        return restResult(data, SUCCESS, msg);
    }

    public static <T> RESTResult<T> fail() {
        return restResult(null, FAIL, null);
    }

    /**
     * A lone String argument resolves to this overload rather than fail(T data), so fail("x") sets
     * the message and leaves data null.
     */
    public static <T> RESTResult<T> fail(String msg) {
        return restResult(null, FAIL, msg);
    }

    public static <T> RESTResult<T> fail(T data) {
        return restResult(data, FAIL, null);
    }

    public static <T> RESTResult<T> fail(T data, String msg) {
        return restResult(data, FAIL, msg);
    }

    public static <T> RESTResult<T> fail(int code, String msg) {
        return restResult(null, code, msg);
    }

    /**
     * Shared builder behind the ok and fail variants; each call makes a new instance, so factory
     * results never share state.
     */
    private static <T> RESTResult<T> restResult(T data, int code, String msg) {
        RESTResult<T> apiResult = new RESTResult<>();
        apiResult.setCode(code);
        apiResult.setData(data);
        apiResult.setMsg(msg);
        return apiResult;
    }


    /**
     * 方便链式调用
     */
    public RESTResult<T> error500(String message) {
        // Mutates and returns this same instance, forcing the code to 500 while leaving data as it
        // was.
        this.msg = message;
        this.code = FAIL;

        return this;
    }

    public RESTResult<T> success(String message) {
        this.msg = message;
        this.code = SUCCESS;
        return this;
    }

    /**
     * Unlike success(), leaves msg null and sets only the code to 200 and the payload.
     */
    public static <T> RESTResult<T> success(T data) {
        RESTResult<T> result = new RESTResult<>();
        result.setData(data);
        result.setCode(RESTResultEnum.OK.value());
        return result;
    }

    public static <T> RESTResult<T> success() {
        RESTResult<T> result = new RESTResult<>();
        result.setCode(RESTResultEnum.OK.value());
        result.setMsg(RESTResultEnum.OK.getMsg());
        return result;
    }

    public static <T> RESTResult<T> successOk(String message) {
        RESTResult<T> result = new RESTResult<>();
        result.setMsg(message);
        result.setCode(RESTResultEnum.OK.value());
        return result;
    }

    public RESTResult<T> error500(String message, T data) {
        this.msg = message;
        this.code = FAIL;
        this.data = data;
        return this;
    }

    public RESTResult<T> successOk(String message, T data) {
        this.msg = message;
        this.code = RESTResultEnum.OK.value();
        this.data = data;
        return this;
    }

    /**
     * Keeps whatever msg was already set and changes only code and data.
     */
    public RESTResult<T> successOk(T data) {
        this.code = RESTResultEnum.OK.value();
        this.data = data;
        return this;
    }


    /**
     * 是否请求成功了
     *
     * @return true 成功
     */
    public boolean isSuccess() {
        // Both ints are boxed and compared by value, so ok() with code 200 counts as success while
        // fail(RESTResultEnum.EXCEPTION) with code 500 does not.
        return Objects.equals(RESTResultEnum.OK.value(), this.code);
    }

    public static <T> RESTResult<T> fail(RESTResultEnum resultEnum) {
        // Logs the enum's code, message and name at error level before building a result whose
        // data is null.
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


    /**
     * Copies only code and msg, so the new result carries a null payload of whatever type the
     * caller chooses. The copy is logged at error level whatever its code, even 200.
     */
    public static <T> RESTResult<T> transform(RESTResult<?> oldResult) {
        RESTResult<T> result = new RESTResult<>();
        result.setMsg(oldResult.getMsg());
        result.setCode(oldResult.getCode());
        log.error(result.toString());
        return result;
    }

    /**
     * 参数错误
     */
    public static Object badArgument() {
        // Declared as Object, though the value returned is a RESTResult with code 401.
        return fail(401, "参数不对");
    }

    public static Object badArgument(String msg) {
        return fail(401, msg);
    }

    /**
     * 参数值错误
     */
    public static Object badArgumentValue() {
        return fail(402, "参数值不对");
    }


    public static Object updatedDateExpired() {
        return fail(504, "更新数据已经失效");
    }

    public static Object updatedDataFailed() {
        return fail(505, "更新数据失败");
    }

    public static RESTResult<Object> unlogin() {
        return fail(501, "请登录");
    }

    @Override
    public String toString() {
        // Also used by the error logging in transform; data is rendered through its own toString.
        return "{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
