package org.example.redisearch.server.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.ConnectionPoolConfig;
import redis.clients.jedis.JedisPooled;

/**
 * 配置相关
 */
@Configuration
public class RedisConfig {

    @Bean
    public JedisPooled jedisPooled(RedisProperties redisProperties) throws URISyntaxException {
        RedisProperties.Pool pool = redisProperties.getJedis().getPool();
        ConnectionPoolConfig poolConfig = new ConnectionPoolConfig();
        poolConfig.setMaxTotal(pool.getMaxActive());
        poolConfig.setMaxIdle(pool.getMaxIdle());
        poolConfig.setMinIdle(pool.getMinIdle());
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setMaxWait(Duration.ofSeconds(1));
        poolConfig.setTimeBetweenEvictionRuns(Duration.ofSeconds(1));
        return new JedisPooled(poolConfig, new URI("redis://" + redisProperties.getHost() + ":" + redisProperties.getPort()));
    }
}
