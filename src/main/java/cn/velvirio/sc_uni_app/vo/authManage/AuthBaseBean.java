/*
 * Generic envelope for auth responses holding a status code, a message and a typed payload; with
 * no setters, the fields stay 0 or null unless filled reflectively.
 */
package cn.velvirio.sc_uni_app.vo.authManage;

/**
 * 认证接口返回：code 0 为成功
 */
public class AuthBaseBean<T> {

    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
