package org.example.redisearch.server.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 观众实体类
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class AudienceBaseInfo {

    /**
     * 观众ID
     */
    private Integer id;

    /**
     * 企业名称
     */
    private String businessName;

}
