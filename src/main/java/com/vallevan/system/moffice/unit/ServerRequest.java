package com.vallevan.system.moffice.unit;

/**
 * 网络请求结果回调。
 */
public class ServerRequest {

    public interface InterfaceCode {
        /**
         * The response arrives as raw text; callers parse it themselves.
         */
        void Success(String response);

        /**
         * HTTP 状态码错误时 error 含 "请求状态码"。
         */
        void Fail(String error);
    }
}
