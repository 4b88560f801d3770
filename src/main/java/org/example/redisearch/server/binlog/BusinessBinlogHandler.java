/*
 * Keeps business hashes in Redis in step with changes to rows of the smdm_business_baseinfo table
 * that arrive through the binlog client named master. Inserts, and updates that change the name
 * column, send a one-element list to VectorService's batch add method. Deletes remove the hash
 * under the business prefix directly. Here the column and the hash field are both called name, and
 * the update check reads that field from the same key that the delete uses.
 */
package org.example.redisearch.server.binlog;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.gitee.Jmysy.binlog4j.core.BinlogEvent;
import com.gitee.Jmysy.binlog4j.core.IBinlogEventHandler;
import com.gitee.Jmysy.binlog4j.springboot.starter.annotation.BinlogSubscriber;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.example.redisearch.server.constant.VectorConstant;
import org.example.redisearch.server.entity.BusinessBaseInfo;
import org.example.redisearch.server.service.VectorService;

import redis.clients.jedis.JedisPooled;

/**
 * 核心企业binlog处理器
 */
@Slf4j
@BinlogSubscriber(clientName = "master")
public class BusinessBinlogHandler implements IBinlogEventHandler<Object> {

    @Resource
    private VectorService vectorService;

    @Resource
    private JedisPooled jedisPooled;

    @Override
    public void onInsert(BinlogEvent binlogEvent) {
        // Serialises the row data and parses it back so that columns can be read by name.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(binlogEvent.getData()));
        Integer id = jsonObject.getInteger("id");
        log.info("新增核心企业：{}", id);
        List<BusinessBaseInfo> list = new ArrayList<>();
        list.add(new BusinessBaseInfo(id, jsonObject.getString("name")));
        vectorService.batchAddBusinessDataToRedis(list);
    }

    @Override
    public void onUpdate(BinlogEvent binlogEvent) {
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(binlogEvent.getData()));
        Integer id = jsonObject.getInteger("id");
        log.info("更新核心企业：{}", id);
        // 企业名称未变化时跳过，变化或缓存不存在时直接覆盖写入
        String key = VectorConstant.BUSINESS_INDEX_PREFIX + id;
        String name = jedisPooled.hget(key, "name");
        // For example, a cached value of "A Co" and a new value of "A Co" skip the write, while a
        // missing key (hget gives null) or "B Co" rewrites it.
        if (name == null || !name.equals(jsonObject.getString("name"))) {
            List<BusinessBaseInfo> list = new ArrayList<>();
            list.add(new BusinessBaseInfo(id, jsonObject.getString("name")));
            vectorService.batchAddBusinessDataToRedis(list);
        }
    }

    @Override
    public void onDelete(BinlogEvent binlogEvent) {
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(binlogEvent.getData()));
        Integer id = jsonObject.getInteger("id");
        log.info("删除核心企业：{}", id);
        String key = VectorConstant.BUSINESS_INDEX_PREFIX + id;
        // Removes only this key without calling VectorService; if the key is absent, nothing is
        // deleted.
        jedisPooled.del(key);
    }

    @Override
    public boolean isHandle(String database, String table) {
        // Matches on the table name alone, whatever the database argument is.
        return "smdm_business_baseinfo".equals(table);
    }

}
