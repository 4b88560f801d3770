/*
 * Defines storage of audience and business records in Redis search indexes with text embeddings,
 * and querying them by vector similarity. The scheduled sync jobs feed it through the two batch
 * add methods.
 */
package org.example.redisearch.server.service;

import java.util.List;

import org.example.redisearch.server.entity.AudienceBaseInfo;
import org.example.redisearch.server.entity.BusinessBaseInfo;

public interface VectorService {

    /**
     * 删除搜索索引
     */
    void dropIndex(String indexName);

    /**
     * 创建全文索引
     */
    void createAudienceVectorIndex();

    /**
     * 返回指定字段
     */
    List<String> searchAudienceVector(String text);

    /**
     * 同步单个观众数据到redis
     */
    void addAudienceDataToRedis(Integer id);

    /**
     * Writes each audience record as a hash holding its embedding.
     */
    void batchAddAudienceDataToRedis(List<AudienceBaseInfo> list);

    /**
     * 创建全文索引（核心企业）
     */
    void createBusinessVectorIndex();

    /**
     * 返回指定字段（核心企业）
     */
    List<Integer> searchBusinessVector(String text);

    void batchAddBusinessDataToRedis(List<BusinessBaseInfo> list);

}
