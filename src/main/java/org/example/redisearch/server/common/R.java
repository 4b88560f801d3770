package org.example.redisearch.server.common;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 统一响应体
 */
@Data
@AllArgsConstructor
public class R<T> {

    /**
     * 响应码
     */
    private int code;

    /**
     * 响应信息
     */
    private String msg;

    /**
     * 响应数据
     */
    private T data;

    public static <T> R<T> ok(T data) {
        return new R<>(HttpCodeEnum.SUCCESS.getCode(), HttpCodeEnum.SUCCESS.getDesc(), data);
    }

    public static <T> R<T> ok() {
        return ok(null);
    }
}
