/*
 * Catalogue of result codes paired with default messages, read by RESTResult through value() and
 * getMsg(). OK's 200 is the code that RESTResult.isSuccess tests for. EXCEPTION shares 500 with
 * RESTResult.FAIL, so a result built from either is indistinguishable by code.
 */
package com.solbedex.dockermanagement.core.response;

public enum RESTResultEnum {

    /**
     * OK
     */
    OK(200, "ok"),
    SHOW_FAIL(1, ""),
    METHOD_ARGUMENT_NOT_VALID(2, ""),
    HTTP_MESSAGE_NOT_READABLE(3,"请求参数格式有误"),
    UNAUTHORIZED(4, "Unauthorized"),
    EXCEPTION(500, "服务器出了点小差"),
    DATA_ERROR(7, "数据异常，请刷新后重新操作"),
    CLEAN_TOKEN(8, "clean token"),
    REFRESH_TOKEN_EXIST(9, "refresh token exist"),
    DATA_INCOMPLETE(10, "数据不完整"),
    REFUND_NOT_PERMISSION(3024, "refund not permission"),
    REFUND_STATUS_CHECK(1564, "refund status check"),
    SOCIAL_ACCOUNT_NOT_BIND(4001, "social account not bind"),
    BIZ_TEMP_SESSION_KEY_EXPIRE(4002, "biz temp session key expire"),
    ACCOUNT_NOT_REGISTER(4003, "account not register"),
    ;

    public int value() {
        return this.code;
    }

    public String getMsg() {
        return this.msg;
    }

    private final int code;

    private final String msg;

    private RESTResultEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public String toString() {
        // super.toString() appends the constant's name, so OK renders as
        // RESTResultEnum{code='200', msg='ok'} OK.
        return "RESTResultEnum{" +
                "code='" + code + '\'' +
                ", msg='" + msg + '\'' +
                "} " + super.toString();
    }
}
