/*
 * Copies active audience rows with a non-blank business name from the database into Redis, up to
 * 100 per run, every 15 seconds. The Redis key maxId holds the last synced id as a cursor: each
 * run selects higher ids in order, hands them to VectorService for hash and embedding writes, and
 * then stores the last id.
 */
package org.example.redisearch.server.job;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.example.redisearch.server.entity.AudienceBaseInfo;
import org.example.redisearch.server.service.VectorService;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.JedisPooled;

@Slf4j
@Component
public class SyncAudienceDataToRedisJob {

    @Resource
    private VectorService vectorService;
    @Resource
    private JdbcClient jdbcClient;
    @Resource
    private JedisPooled jedisPooled;

    @Scheduled(fixedRate = 15000)
    public void run() {
        log.info("开始同步观众数据到redis");
        // When no cursor is stored yet, the scan starts at id 0.
        Integer maxId = Optional.ofNullable(jedisPooled.get("maxId")).map(Integer::parseInt).orElse(0);
        int pageSize = 100;
        String sql = """
                select id,business_name as businessName from smdm_audience_baseinfo
                where statuts = 1 and business_name != '' and business_name is not null and id > ? order by id limit ?
                """;
        List<AudienceBaseInfo> list = jdbcClient.sql(sql)
                .param(maxId)
                .param(pageSize)
                .query(AudienceBaseInfo.class)
                .list();
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        vectorService.batchAddAudienceDataToRedis(list);
        // Ordering by id makes the last row the highest id. It is saved only after the batch write
        // returns, so a failed write leaves the cursor unchanged and the same page is read again
        // next run.
        Integer id = list.getLast().getId();
        jedisPooled.set("maxId", id.toString());
        log.info("同步观众数据到redis结束，{},{}", id, list.size());
    }
}
