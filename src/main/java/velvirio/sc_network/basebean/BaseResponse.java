/*
 * Common server response with a status code and a message; the fields are public and also have
 * getters.
 */
package velvirio.sc_network.basebean;

/**
 * 服务端通用返回: {code, message}, code为0表示成功
 */
public class BaseResponse {
    public int code;
    public String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
