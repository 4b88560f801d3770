package org.example.redisearch.server.constant;

/**
 * 向量相关常量
 */
public interface VectorConstant {

    /**
     * 普通观众索引前缀
     */
    String AUDIENCE_INDEX_PREFIX = "idx:audience:";

    /**
     * 核心企业索引前缀
     */
    String BUSINESS_INDEX_PREFIX = "idx:business:";

    /**
     * 普通观众索引名称
     */
    String AUDIENCE_INDEX_NAME = "audience_idx";

    /**
     * 核心企业索引名称
     */
    String BUSINESS_INDEX_NAME = "business_idx";

    /**
     * 属性数据类型
     */
    String VECTOR_ATTRIBUTE_TYPE_FLOAT32 = "FLOAT32";

    /**
     * 属性向量维度，根据实际修改
     */
    int VECTOR_ATTRIBUTE_DIMENSION = 512;

    /**
     * 距离计算公式
     */
    String VECTOR_ATTRIBUTE_DISTANCE_METRIC = "COSINE";

    /**
     * 构建HNSW
     */
    int M = 16;

    /**
     * 构建HNSW
     */
    int VECTOR_ATTRIBUTE_EF_CONSTRUCTION = 200;

}
