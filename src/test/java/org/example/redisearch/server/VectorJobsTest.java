/*
 * Drives the service end to end through its HTTP endpoints, VectorService, the two sync jobs and
 * the binlog follower, and checks the results directly in MariaDB rows and Redis hashes. Each test
 * first clears its own rows and keys. It then uses Awaitility to wait for the binlog follower to
 * catch up before it checks or deletes anything, so keys written in the background don't mix with
 * keys written by the path under test. Responses are read as untyped maps: a success body carries
 * a code field, while a failure comes back as Spring's error body with a status field instead.
 */
package org.example.redisearch.server;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.offset;
import static org.awaitility.Awaitility.await;

import jakarta.annotation.Resource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.example.redisearch.server.config.RedisConfig;
import org.example.redisearch.server.entity.AudienceBaseInfo;
import org.example.redisearch.server.entity.BusinessBaseInfo;
import org.example.redisearch.server.job.SyncAudienceDataToRedisJob;
import org.example.redisearch.server.job.SyncBusinessDataToRedisJob;
import org.example.redisearch.server.service.VectorService;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.simple.JdbcClient;
import org.springframework.scheduling.config.FixedRateTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

import redis.clients.jedis.JedisPooled;

/**
 * 各项功能的测试：需要 stubs/start.sh 启动的 MariaDB、Redis 替身和 Ark 替身。
 * 定时任务和 binlog 客户端在测试时也在运行，所以每个测试只用自己的 id 段。
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class VectorJobsTest {

    @Resource
    private TestRestTemplate rest;
    @Resource
    private JdbcClient jdbcClient;
    @Resource
    private JedisPooled jedisPooled;
    @Resource
    private RedisProperties redisProperties;
    @Resource
    private VectorService vectorService;
    @Resource
    private ScheduledTaskHolder scheduledTaskHolder;
    @Resource
    private SyncAudienceDataToRedisJob syncAudienceDataToRedisJob;
    @Resource
    private SyncBusinessDataToRedisJob syncBusinessDataToRedisJob;

    @Test
    void startsOnItsPortWithBothSyncJobsEvery15Seconds() {
        assertThat(get("/vector/addAudienceDataToRedis?id=0").get("code")).isEqualTo(200);
        // The id=0 call only needs the application to answer. The task check finds both jobs among
        // the fixed-rate tasks of 15 seconds by the toString of their runnables.
        assertThat(scheduledTaskHolder.getScheduledTasks())
                .filteredOn(task -> task.getTask() instanceof FixedRateTask rate && rate.getIntervalDuration().toSeconds() == 15)
                .extracting(task -> task.getTask().getRunnable().toString())
                .anyMatch(name -> name.contains("SyncAudienceDataToRedisJob.run"))
                .anyMatch(name -> name.contains("SyncBusinessDataToRedisJob.run"));

        // Redis 的密码要带到连接上：替身没有设密码，所以会拒绝 AUTH
        RedisProperties withPassword = new RedisProperties();
        withPassword.setHost(redisProperties.getHost());
        withPassword.setPort(redisProperties.getPort());
        withPassword.setPassword("secret");
        try (JedisPooled pooled = new RedisConfig().jedisPooled(withPassword)) {
            assertThatThrownBy(pooled::ping).hasStackTraceContaining("without any password configured");
        }
    }

    @Test
    void createsBothIndexesOnceEach() {
        // Dropping the index first makes the first call a fresh create that returns code 200. The
        // second call on the same name must then fail as a 500 error body, because the index
        // already exists.
        Map.of("audience_idx", "/vector/createAudienceVectorIndex", "business_idx", "/vector/createBusinessVectorIndex")
                .forEach((indexName, path) -> {
                    dropIfPresent(indexName);
                    assertThat(get(path).get("code")).isEqualTo(200);
                    assertThat(get(path).get("status")).isEqualTo(500);
                });
    }

    @Test
    void embedsOneAudienceRowAndOnlyAnActiveNamedOne() {
        // Ids 700001 to 700003 are reset here; 700004 is never inserted, so it covers an id that
        // has no row.
        clearRows("smdm_audience_baseinfo", "idx:audience:", 700001, 700002, 700003);
        insertAudience(700001, "测试一号精密仪器有限公司", 1);
        insertAudience(700002, "测试二号停用企业", 0);
        insertAudience(700003, " ", 1);
        // The binlog follower writes these rows on its own, so their keys are awaited and removed
        // before the endpoint is called. Without this, the later absence checks could see keys
        // written by the follower.
        awaitThenDelete("idx:audience:", 700001, 700002, 700003);

        for (int id = 700001; id <= 700004; id++) {
            assertThat(get("/vector/addAudienceDataToRedis?id=" + id).get("code")).isEqualTo(200);
        }
        assertThat(jedisPooled.hget("idx:audience:700001", "id")).isEqualTo("700001");
        assertThat(jedisPooled.hget("idx:audience:700001", "businessName")).isEqualTo("测试一号精密仪器有限公司");
        byte[] embedding = jedisPooled.hget(bytes("idx:audience:700001"), bytes("embedding"));
        // 2048 bytes hold 512 float32 values at four bytes each, read below in little-endian
        // order.
        assertThat(embedding).hasSize(2048);
        ByteBuffer buffer = ByteBuffer.wrap(embedding).order(ByteOrder.LITTLE_ENDIAN);
        double norm = 0;
        while (buffer.hasRemaining()) {
            norm += Math.pow(buffer.getFloat(), 2);
        }
        // A sum of squares near 1.0 means the stored vector has unit length; for example, 512
        // values of about 0.0442 each give 1.0.
        assertThat(norm).isCloseTo(1.0, offset(1e-4));
        // No key may appear for the inactive row (statuts 0), the blank-named row or the id with
        // no row, even though each of these calls returned code 200.
        assertThat(List.of(700002, 700003, 700004)).noneMatch(id -> present("idx:audience:" + id));
        // Without the id parameter, the request fails with status 400.
        assertThat(get("/vector/addAudienceDataToRedis").get("status")).isEqualTo(400);
    }

    @Test
    void searchesAudienceNamesNearestFirstWithoutDuplicates() {
        // Dropping and then creating the index gives each run a fresh index. The hashes are then
        // written directly through VectorService, not through the database.
        recreate("audience_idx", vectorService::createAudienceVectorIndex);
        vectorService.batchAddAudienceDataToRedis(List.of(
                new AudienceBaseInfo(710001, "测试江南造船厂"),
                new AudienceBaseInfo(710002, "测试江南造船厂"),
                new AudienceBaseInfo(710003, "测试川味火锅餐厅"),
                new AudienceBaseInfo(710004, "测试少儿英语培训学校")));

        List<?> names = (List<?>) get("/vector/searchAudienceVector?text=测试江南造船厂").get("data");
        // Two rows share the query's name, yet that name may appear only once and must come first
        // as the nearest. At most three names may come back from the four rows.
        assertThat(names).hasSizeBetween(1, 3).doesNotHaveDuplicates().first().isEqualTo("测试江南造船厂");
    }

    @Test
    void dropsAnIndexButKeepsItsHashesAndRefusesAnUnknownOne() {
        recreate("audience_idx", vectorService::createAudienceVectorIndex);
        vectorService.batchAddAudienceDataToRedis(List.of(new AudienceBaseInfo(720001, "测试保留的企业")));

        assertThat(get("/vector/dropIndex?indexName=audience_idx").get("code")).isEqualTo(200);
        // present checks the id field, so this shows the hash survived the drop. The second drop
        // then fails because the index no longer exists.
        assertThat(present("idx:audience:720001")).isTrue();
        assertThat(get("/vector/dropIndex?indexName=audience_idx").get("status")).isEqualTo(500);
    }

    @Test
    void searchesTheNearestBusinessId() {
        recreate("business_idx", vectorService::createBusinessVectorIndex);
        vectorService.batchAddBusinessDataToRedis(List.of(
                new BusinessBaseInfo(730001, "测试海洋石油勘探公司"),
                new BusinessBaseInfo(730002, "测试儿童玩具批发商行")));

        // This search answers with ids, not names; only 730002, whose name matches the query text
        // exactly, is expected.
        assertThat(get("/vector/searchBusinessVector?text=测试儿童玩具批发商行").get("data")).isEqualTo(List.of(730002));
    }

    @Test
    void pagesAudienceRowsAboveTheCursorAndLeavesItOnAnEmptyPage() {
        // Removing every row above 900000 limits the page to the four rows inserted here, whatever
        // earlier runs left behind.
        jdbcClient.sql("delete from smdm_audience_baseinfo where id > 900000").update();
        clearRows("smdm_audience_baseinfo", "idx:audience:", 900001, 900002, 900003, 900004);
        // maxId is the audience job's cursor; setting it to 900000 makes the next run read only
        // rows above that id.
        jedisPooled.set("maxId", "900000");
        insertAudience(900001, "测试分页一号企业", 1);
        insertAudience(900002, "测试分页停用企业", 0);
        insertAudience(900003, "", 1);
        insertAudience(900004, "测试分页四号企业", 1);
        awaitThenDelete("idx:audience:", 900001, 900002, 900003, 900004);

        syncAudienceDataToRedisJob.run();
        // The cursor moves to 900004, the last of the four rows. Only 900001 and 900004 get a
        // hash: 900002 is inactive and 900003 has an empty name.
        assertThat(jedisPooled.get("maxId")).isEqualTo("900004");
        assertThat(jedisPooled.hget("idx:audience:900004", "businessName")).isEqualTo("测试分页四号企业");
        assertThat(present("idx:audience:900001")).isTrue();
        assertThat(present("idx:audience:900002") || present("idx:audience:900003")).isFalse();

        // A cursor above every id gives an empty page, and the run must leave the cursor as it was
        // rather than move or reset it.
        jedisPooled.set("maxId", "2000000000");
        syncAudienceDataToRedisJob.run();
        assertThat(jedisPooled.get("maxId")).isEqualTo("2000000000");
    }

    @Test
    void pagesBusinessRowsAboveItsOwnCursor() {
        jdbcClient.sql("delete from smdm_business_baseinfo where id > 900000").update();
        clearRows("smdm_business_baseinfo", "idx:business:", 900001, 900002);
        // The business job keeps its own cursor under business_maxId, separate from the audience
        // job's maxId.
        jedisPooled.set("business_maxId", "900000");
        insertBusiness(900001, "测试分页核心企业");
        insertBusiness(900002, "");
        awaitThenDelete("idx:business:", 900001, 900002);

        syncBusinessDataToRedisJob.run();
        // The cursor stops at 900001, not 900002: the row with an empty name gets no hash and does
        // not move the cursor.
        assertThat(jedisPooled.get("business_maxId")).isEqualTo("900001");
        assertThat(jedisPooled.hget("idx:business:900001", "name")).isEqualTo("测试分页核心企业");
        assertThat(present("idx:business:900002")).isFalse();
    }

    @Test
    void followsAudienceInsertUpdateAndDelete() {
        clearRows("smdm_audience_baseinfo", "idx:audience:", 740001, 740002);
        String key = "idx:audience:740001";
        insertAudience(740001, "测试旧名称企业", 1);
        // No endpoint or job is called here; the key comes only from the binlog follower reacting
        // to the insert.
        awaitField(key, "businessName", "测试旧名称企业");
        assertThat(jedisPooled.hget(bytes(key), bytes("embedding"))).hasSize(2048);

        jdbcClient.sql("update smdm_audience_baseinfo set business_name = ? where id = ?").params("测试新名称企业", 740001).update();
        awaitField(key, "businessName", "测试新名称企业");

        // 名称不变的更新不写入：标记字段保留，后一条插入的 binlog 事件证明更新已处理
        jedisPooled.hset(key, "embedding", "marker");
        // Setting statuts to 0 does not remove the key either; the marker check below still finds
        // the hash.
        jdbcClient.sql("update smdm_audience_baseinfo set statuts = 0 where id = ?").param(740001).update();
        insertAudience(740002, "测试后续企业", 1);
        awaitField("idx:audience:740002", "businessName", "测试后续企业");
        assertThat(jedisPooled.hget(key, "embedding")).isEqualTo("marker");

        jdbcClient.sql("delete from smdm_audience_baseinfo where id = ?").param(740001).update();
        // Deleting the row must remove the hash within ten seconds.
        await().atMost(Duration.ofSeconds(10)).until(() -> !present(key));
    }

    @Test
    void followsBusinessInsertUpdateAndDelete() {
        clearRows("smdm_business_baseinfo", "idx:business:", 750001);
        String key = "idx:business:750001";
        insertBusiness(750001, "测试旧核心企业");
        awaitField(key, "name", "测试旧核心企业");

        jdbcClient.sql("update smdm_business_baseinfo set name = ? where id = ?").params("测试新核心企业", 750001).update();
        awaitField(key, "name", "测试新核心企业");

        jdbcClient.sql("delete from smdm_business_baseinfo where id = ?").param(750001).update();
        await().atMost(Duration.ofSeconds(10)).until(() -> !present(key));
    }

    private Map<?, ?> get(String path) {
        // Success bodies and Spring error bodies are both decoded as a plain map, so the caller
        // reads code or status depending on the outcome.
        return rest.getForObject(path, Map.class);
    }

    private void dropIfPresent(String indexName) {
        try {
            // Any RuntimeException from the drop is swallowed, so the create that follows runs
            // either way.
            vectorService.dropIndex(indexName);
        } catch (RuntimeException e) {
            // 索引本不存在
        }
    }

    private void recreate(String indexName, Runnable create) {
        dropIfPresent(indexName);
        create.run();
    }

    private void insertAudience(int id, String businessName, int statuts) {
        jdbcClient.sql("insert into smdm_audience_baseinfo(id, business_name, statuts) values (?, ?, ?)")
                .params(id, businessName, statuts).update();
    }

    private void insertBusiness(int id, String name) {
        jdbcClient.sql("insert into smdm_business_baseinfo(id, name) values (?, ?)").params(id, name).update();
    }

    /**
     * 删掉上次留下的行和键，新插入的行由 binlog 重新写入
     */
    private void clearRows(String table, String prefix, int... ids) {
        for (int id : ids) {
            // The table name is joined into the SQL text, so it must be one of the fixed table
            // names these tests pass; the id goes in as a bound parameter.
            jdbcClient.sql("delete from " + table + " where id = ?").param(id).update();
            jedisPooled.del(prefix + id);
        }
    }

    /**
     * 等 binlog 写完这些行再删掉它们的键，只留下被测路径写入的结果
     */
    private void awaitThenDelete(String prefix, int... ids) {
        for (int id : ids) {
            // Each id is awaited in turn, for up to ten seconds each, so a row that never reaches
            // Redis fails the test here.
            await().atMost(Duration.ofSeconds(10)).until(() -> present(prefix + id));
            jedisPooled.del(prefix + id);
        }
    }

    private void awaitField(String key, String field, String value) {
        await().atMost(Duration.ofSeconds(10)).until(() -> value.equals(jedisPooled.hget(key, field)));
    }

    private boolean present(String key) {
        // A key counts as present only when its hash has an id field; a hash without one reads as
        // absent.
        return jedisPooled.hget(key, "id") != null;
    }

    private static byte[] bytes(String text) {
        // Binary hash reads need byte keys, and UTF-8 matches how Jedis encodes the string keys
        // written elsewhere.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
