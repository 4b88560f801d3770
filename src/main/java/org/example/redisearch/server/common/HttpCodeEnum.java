/*
 * Pairs each outcome with an HTTP-style numeric code and a Chinese description, both read through
 * the Lombok getters.
 */
package org.example.redisearch.server.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * http码值枚举类
 */
@Getter
@AllArgsConstructor
public enum HttpCodeEnum {
    SUCCESS(200, "操作成功"),
    ERROR(500, "操作失败"),
    PARAM_ERROR(400, "参数错误"),
    UNAUTHORIZED(401, "未登录"),
    FORBIDDEN(403, "未授权"),
    ;

    private final int code;
    private final String desc;
}
