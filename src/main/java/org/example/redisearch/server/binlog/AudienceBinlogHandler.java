/*
 * Keeps audience hashes in Redis in step with changes to rows of the smdm_audience_baseinfo table
 * that arrive through the binlog client named master. Inserts, and updates that change
 * business_name, send a one-element list to VectorService's batch add method. Deletes remove the
 * hash under the audience prefix directly. The update check reads the businessName field from that
 * same key, so it can only skip a write if the stored hash uses this key and field name.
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
import org.example.redisearch.server.entity.AudienceBaseInfo;
import org.example.redisearch.server.service.VectorService;

import redis.clients.jedis.JedisPooled;

/**
 * 普通观众binlog处理器
 */
@Slf4j
@BinlogSubscriber(clientName = "master")
public class AudienceBinlogHandler implements IBinlogEventHandler<Object> {

    @Resource
    private VectorService vectorService;

    @Resource
    private JedisPooled jedisPooled;

    @Override
    public void onInsert(BinlogEvent binlogEvent) {
        // Serialises the row data and parses it back so that columns can be read by name, whatever
        // object type the library supplies.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(binlogEvent.getData()));
        Integer id = jsonObject.getInteger("id");
        log.info("新增普通观众：{}", id);
        List<AudienceBaseInfo> list = new ArrayList<>();
        list.add(new AudienceBaseInfo(id, jsonObject.getString("business_name")));
        vectorService.batchAddAudienceDataToRedis(list);
    }

    @Override
    public void onUpdate(BinlogEvent binlogEvent) {
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(binlogEvent.getData()));
        Integer id = jsonObject.getInteger("id");
        log.info("更新普通观众：{}", id);
        // 企业名称未变化时跳过，变化或缓存不存在时直接覆盖写入
        String key = VectorConstant.AUDIENCE_INDEX_PREFIX + id;
        String businessName = jedisPooled.hget(key, "businessName");
        // If the new business_name is null while a value is cached, equals returns false, so the
        // entry is rewritten rather than skipped.
        if (businessName == null || !businessName.equals(jsonObject.getString("business_name"))) {
            List<AudienceBaseInfo> list = new ArrayList<>();
            list.add(new AudienceBaseInfo(id, jsonObject.getString("business_name")));
            vectorService.batchAddAudienceDataToRedis(list);
        }
    }

    @Override
    public void onDelete(BinlogEvent binlogEvent) {
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(binlogEvent.getData()));
        Integer id = jsonObject.getInteger("id");
        log.info("删除普通观众：{}", id);
        String key = VectorConstant.AUDIENCE_INDEX_PREFIX + id;
        // Only this key is removed and VectorService is not called; a Redis DEL on an absent key
        // removes nothing.
        jedisPooled.del(key);
    }

    @Override
    public boolean isHandle(String database, String table) {
        // Matches on the table name alone and ignores the database argument.
        return "smdm_audience_baseinfo".equals(table);
    }

}
