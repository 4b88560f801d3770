/*
 * Exposes VectorService over HTTP GET under /vector, and each endpoint makes a single service
 * call. The audience and business searches take free text, single-audience add takes an id, and
 * the index endpoints create the two indexes or drop one by name. Index changes are made through
 * GET as well, so a plain URL request changes Redis state.
 */
package org.example.redisearch.server.controller;

import java.util.List;

import javax.annotation.Resource;

import org.example.redisearch.server.common.R;
import org.example.redisearch.server.service.VectorService;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 向量控制器
 */
@RestController
@RequestMapping("/vector")
public class VectorController {

    @Resource
    private VectorService vectorService;

    /**
     * 根据用户输入的问题获取相关观众id列表
     *
     * @param text 用户输入的问题
     * @return 观众id列表
     */
    @GetMapping("/searchAudienceVector")
    public R<List<String>> searchAudienceVector(@RequestParam String text) {
        // Audience search returns ids as strings, unlike the business search.
        return R.ok(vectorService.searchAudienceVector(text));
    }

    /**
     * 根据id嵌入单条数据
     *
     * @param id 观众id
     */
    @GetMapping("/addAudienceDataToRedis")
    public R<Object> addAudienceDataToRedis(@RequestParam Integer id) {
        // Adds a single id here, whereas the binlog handlers go through the batch add method with
        // a one-element list.
        vectorService.addAudienceDataToRedis(id);
        return R.ok();
    }

    /**
     * 创建观众向量索引
     */
    @GetMapping("/createAudienceVectorIndex")
    public R<Object> createAudienceVectorIndex() {
        // Must run before audience searches can use the index.
        vectorService.createAudienceVectorIndex();
        return R.ok();
    }

    /**
     * 根据用户输入的问题获取最相近的核心企业id列表
     *
     * @param text 用户输入的问题
     * @return 核心企业id列表
     */
    @GetMapping("/searchBusinessVector")
    public R<List<Integer>> searchBusinessVector(@RequestParam String text) {
        // Returns ids as Integer, unlike the String list from the audience search.
        return R.ok(vectorService.searchBusinessVector(text));
    }

    /**
     * 创建核心企业向量索引
     */
    @GetMapping("/createBusinessVectorIndex")
    public R<Object> createBusinessVectorIndex() {
        vectorService.createBusinessVectorIndex();
        return R.ok();
    }

    /**
     * 根据索引名称删除索引
     *
     * @param indexName 索引名称
     */
    @GetMapping("/dropIndex")
    public R<Object> dropIndex(@RequestParam String indexName) {
        // The name is passed through unchecked; the names defined in VectorConstant are
        // audience_idx and business_idx.
        vectorService.dropIndex(indexName);
        return R.ok();
    }

}
