package org.example.redisearch.server.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 核心企业实体类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class BusinessBaseInfo {

    /**
     * 核心企业ID
     */
    private Integer id;

    /**
     * 企业名称
     */
    private String name;

}
