/*
 * Implements VectorService with Redis search through Jedis, taking embeddings from ArkService.
 * Each record becomes a Redis hash under a per-kind key prefix, holding id, a name field and an
 * embedding field of little-endian FLOAT32 bytes. Both indexes are defined over HASH keys with
 * their prefix, so hashes written by the batch methods are indexed automatically. getEmbedding
 * serves both writes and KNN queries, so stored and query vectors go through the same model,
 * truncation and L2 normalisation.
 */
package org.example.redisearch.server.service.impl;

import com.alibaba.fastjson2.JSON;
import com.volcengine.ark.runtime.model.embeddings.EmbeddingRequest;
import com.volcengine.ark.runtime.model.embeddings.EmbeddingResult;
import com.volcengine.ark.runtime.service.ArkService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.constraints.NotNull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.example.redisearch.server.constant.VectorConstant;
import org.example.redisearch.server.entity.AudienceBaseInfo;
import org.example.redisearch.server.entity.BusinessBaseInfo;
import org.example.redisearch.server.service.VectorService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.stereotype.Service;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.search.Document;
import redis.clients.jedis.search.IndexDefinition;
import redis.clients.jedis.search.IndexOptions;
import redis.clients.jedis.search.Query;
import redis.clients.jedis.search.Schema;
import redis.clients.jedis.search.SearchResult;

@Slf4j
@Service
public class VectorServiceImpl implements VectorService {

    @Resource
    private JedisPooled jedisPooled;
    @Resource
    private ArkService arkService;
    /**
     * Vectors already stored are not regenerated when this model id changes.
     */
    @Value("${ark.embedding:doubao-embedding-text-240715}")
    private String embeddingModelId;
    @Resource
    private JdbcClient jdbcClient;

    @Override
    public void dropIndex(String indexName) {
        // Dropping without deleting documents keeps the hashes, so a recreated index with the same
        // prefix indexes them again.
        String result = jedisPooled.ftDropIndex(indexName);
        log.info("删除索引结果：{}", result);
    }

    @Override
    public void createAudienceVectorIndex() {
        // 定义索引字段模式
        Schema schema = new Schema()
                .addTextField("businessName", 2.0)
                .addNumericField("id")
                .addTextField("name", 1.0)
                .addFlatVectorField("embedding", getVectorAttribute());
        // 索引定义
        IndexDefinition indexDef = new IndexDefinition(IndexDefinition.Type.HASH)
                .setPrefixes(new String[]{VectorConstant.AUDIENCE_INDEX_PREFIX})
                .setLanguage("chinese");
        // Creating an index whose name already exists is rejected by Redis, so this runs once, or
        // after dropIndex.
        String result = jedisPooled.ftCreate(VectorConstant.AUDIENCE_INDEX_NAME, IndexOptions.defaultOptions().setDefinition(indexDef), schema);
        log.info("创建索引结果：{}", result);
    }

    @Override
    public List<String> searchAudienceVector(String text) {
        // KNN needs DIALECT 2 for the $K and $BLOB parameters. The score alias is the vector
        // distance, and sorting it ascending puts the closest records first.
        int K = 3;
        // 构建KNN查询
        Query query = new Query("*=>[KNN $K @embedding $BLOB AS score]")
                .addParam("K", K)
                .addParam("BLOB", getEmbedding(text))
                .returnFields("businessName", "id", "score")
                .setSortBy("score", true)
                .dialect(2);

        // 执行查询
        SearchResult result = jedisPooled.ftSearch(VectorConstant.AUDIENCE_INDEX_NAME, query);
        List<Document> documents = result.getDocuments();
        log.info("查询结果：{}", JSON.toJSONString(documents));
        // distinct merges hits that share a business name, so fewer than K names can come back.
        // For example, three hits named A, A and B return two names.
        return documents.stream().map(document -> document.get("businessName").toString())
                .distinct()
                .toList();
    }

    @Override
    public void addAudienceDataToRedis(Integer id) {
        String sql = """
                select id,business_name as businessName from smdm_audience_baseinfo
                where statuts = 1 and business_name != '' and business_name is not null and id = ?
                """;
        // A row that is inactive, has a blank name or has no matching id yields an empty Optional,
        // and nothing is written.
        Optional<AudienceBaseInfo> optional = jdbcClient.sql(sql)
                .param(id)
                .query(AudienceBaseInfo.class)
                .optional();
        if (optional.isEmpty()) {
            return;
        }
        // Reusing the batch path keeps single and batch writes in the same hash layout.
        batchAddAudienceDataToRedis(List.of(optional.get()));
    }

    @Override
    public void batchAddAudienceDataToRedis(List<AudienceBaseInfo> list) {
        // Records are written one by one, so a failure partway leaves the earlier ones stored.
        // Rewriting them later simply overwrites their hashes.
        for (AudienceBaseInfo audienceBaseInfo : list) {
            // Using the id in the key means a repeated id overwrites its hash instead of adding a
            // duplicate, and the prefix makes the hash visible to the index.
            String key = VectorConstant.AUDIENCE_INDEX_PREFIX + audienceBaseInfo.getId();
            // 添加结构化字段
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(audienceBaseInfo.getId()));
            map.put("businessName", audienceBaseInfo.getBusinessName());
            // The text fields and the vector go in separate HSET calls because the vector is raw
            // bytes. Until the second call succeeds, the hash has no embedding.
            jedisPooled.hset(key, map);
            // 添加向量字段（二进制存储）
            jedisPooled.hset(
                    key.getBytes(StandardCharsets.UTF_8),
                    "embedding".getBytes(StandardCharsets.UTF_8),
                    this.getEmbedding(audienceBaseInfo.getBusinessName())
            );
        }
    }

    @Override
    public void createBusinessVectorIndex() {
        // 定义索引字段模式
        Schema schema = new Schema()
                .addTextField("name", 2.0)
                .addNumericField("id")
                .addFlatVectorField("embedding", getVectorAttribute());
        // 索引定义
        IndexDefinition indexDef = new IndexDefinition(IndexDefinition.Type.HASH)
                .setPrefixes(new String[]{VectorConstant.BUSINESS_INDEX_PREFIX})
                .setLanguage("chinese");
        String result = jedisPooled.ftCreate(VectorConstant.BUSINESS_INDEX_NAME, IndexOptions.defaultOptions().setDefinition(indexDef), schema);
        log.info("创建核心企业索引结果：{}", result);
    }

    @Override
    public List<Integer> searchBusinessVector(String text) {
        // With K set to 1, only the single nearest business is returned, so the list holds at most
        // one id.
        int K = 1;
        // 构建KNN查询
        Query query = new Query("*=>[KNN $K @embedding $BLOB AS score]")
                .addParam("K", K)
                .addParam("BLOB", getEmbedding(text))
                .returnFields("name", "id", "score")
                .setSortBy("score", false)
                .dialect(2);

        // 执行查询
        SearchResult result = jedisPooled.ftSearch(VectorConstant.BUSINESS_INDEX_NAME, query);
        List<Document> documents = result.getDocuments();
        log.info("查询核心企业结果：{}", JSON.toJSONString(documents));
        // The id is stored in the hash as a string, so it is parsed back to an integer here.
        return documents.stream().map(document -> Integer.parseInt(document.get("id").toString()))
                .distinct()
                .toList();
    }

    @Override
    public void batchAddBusinessDataToRedis(List<BusinessBaseInfo> list) {
        for (BusinessBaseInfo businessBaseInfo : list) {
            String key = VectorConstant.BUSINESS_INDEX_PREFIX + businessBaseInfo.getId();
            // 添加结构化字段
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(businessBaseInfo.getId()));
            map.put("name", businessBaseInfo.getName());
            jedisPooled.hset(key, map);
            // 添加向量字段（二进制存储）
            jedisPooled.hset(
                    key.getBytes(StandardCharsets.UTF_8),
                    "embedding".getBytes(StandardCharsets.UTF_8),
                    this.getEmbedding(businessBaseInfo.getName())
            );
        }
    }

    /**
     * 获取文本的嵌入向量（FLOAT32 小端字节）
     */
    private byte[] getEmbedding(String text) {
        // The request carries exactly one input, so the first data entry in the result is this
        // text's vector.
        List<String> input = new ArrayList<>();
        input.add(text);
        EmbeddingResult embeddingResult = arkService.createEmbeddings(EmbeddingRequest.builder()
                .input(input)
                .model(embeddingModelId)
                .build());
        // Truncation keeps the vector length within the DIM the indexes declare, and normalisation
        // gives it unit length.
        List<Double> embeddings = slicedNormL2(embeddingResult.getData().getFirst().getEmbedding(), VectorConstant.VECTOR_ATTRIBUTE_DIMENSION);
        float[] floats = new float[embeddings.size()];
        for (int i = 0; i < embeddings.size(); i++) {
            floats[i] = embeddings.get(i).floatValue();
        }
        // Each float takes 4 bytes, so a 3-value vector becomes 12 bytes. The float view inherits
        // the little-endian order and writes into the backing array returned below.
        ByteBuffer buffer = ByteBuffer.allocate(floats.length * 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().put(floats);
        return buffer.array();
    }

    @NotNull
    private static Map<String, Object> getVectorAttribute() {
        // Builds a new attribute map on each call for the FLAT vector field.
        Map<String, Object> attr = new HashMap<>();
        attr.put("TYPE", VectorConstant.VECTOR_ATTRIBUTE_TYPE_FLOAT32);
        // Both indexes share these settings; getEmbedding slices to the same VECTOR_ATTRIBUTE_DIMENSION.
        attr.put("DIM", VectorConstant.VECTOR_ATTRIBUTE_DIMENSION);
        attr.put("DISTANCE_METRIC", VectorConstant.VECTOR_ATTRIBUTE_DISTANCE_METRIC);
        return attr;
    }

    /**
     * 对嵌入向量进行切片并标准化，通过截取指定维度和 L2 标准化处理，使向量适应嵌入存储限制和提高相似性计算准确性。
     */
    private static List<Double> slicedNormL2(List<Double> vec, int dim) {
        // subList is a view of the embedding list; min keeps it in range when there are fewer
        // values than dim. For example, [3, 4, 12] with dim 2 slices to [3, 4], whose norm is 5,
        // giving [0.6, 0.8].
        List<Double> sliced = vec.subList(0, Math.min(dim, vec.size()));
        double norm = new ArrayRealVector(sliced.stream().mapToDouble(Double::doubleValue).toArray()).getNorm();
        return sliced.stream()
                .map(v -> v / norm)
                .collect(Collectors.toList());
    }

}
