/*
 * Runs the same cursor-paged sync as the audience job, for business rows with a non-blank name and
 * no status filter. Every 15 seconds, up to 100 rows past the id in the Redis key business_maxId
 * are written through VectorService, and that key then takes the last id. Because it uses its own
 * key, this cursor moves independently of the audience cursor.
 */
package org.example.redisearch.server.job;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.example.redisearch.server.entity.BusinessBaseInfo;
import org.example.redisearch.server.service.VectorService;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.JedisPooled;

@Slf4j
@Component
public class SyncBusinessDataToRedisJob {

    @Resource
    private VectorService vectorService;
    @Resource
    private JdbcClient jdbcClient;
    @Resource
    private JedisPooled jedisPooled;

    @Scheduled(fixedRate = 15000)
    public void run() {
        log.info("开始同步核心企业数据到redis");
        Integer maxId = Optional.ofNullable(jedisPooled.get("business_maxId")).map(Integer::parseInt).orElse(0);
        int pageSize = 100;
        String sql = """
                select id,name from smdm_business_baseinfo
                where name != '' and name is not null and id > ? order by id limit ?
                """;
        List<BusinessBaseInfo> list = jdbcClient.sql(sql)
                .param(maxId)
                .param(pageSize)
                .query(BusinessBaseInfo.class)
                .list();
        // An empty page leaves the cursor as it is, so rows inserted later with higher ids are
        // picked up by a later run.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        vectorService.batchAddBusinessDataToRedis(list);
        Integer id = list.getLast().getId();
        jedisPooled.set("business_maxId", id.toString());
        log.info("同步观众数据到redis结束，{},{}", id, list.size());
    }
}
