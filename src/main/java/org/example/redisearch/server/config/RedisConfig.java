/*
 * Builds the single JedisPooled client that the handlers and services share, from Spring Boot's
 * Redis properties. Pool sizes come from the jedis pool settings, and user, password, database and
 * SSL go into the client config for one host and port.
 */
package org.example.redisearch.server.config;

import java.time.Duration;

import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.ConnectionPoolConfig;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisPooled;

/**
 * 配置相关
 */
@Configuration
public class RedisConfig {

    @Bean
    public JedisPooled jedisPooled(RedisProperties redisProperties) {
        RedisProperties.Pool pool = redisProperties.getJedis().getPool();
        ConnectionPoolConfig poolConfig = new ConnectionPoolConfig();
        poolConfig.setMaxTotal(pool.getMaxActive());
        poolConfig.setMaxIdle(pool.getMaxIdle());
        poolConfig.setMinIdle(pool.getMinIdle());
        // When every connection is in use, a borrow waits instead of failing at once.
        poolConfig.setBlockWhenExhausted(true);
        // The wait is capped at one second, after which the borrow throws instead of blocking the
        // caller further.
        poolConfig.setMaxWait(Duration.ofSeconds(1));
        // The idle-connection evictor runs every second, which keeps the idle count near the
        // configured minIdle and maxIdle.
        poolConfig.setTimeBetweenEvictionRuns(Duration.ofSeconds(1));
        DefaultJedisClientConfig clientConfig = DefaultJedisClientConfig.builder()
                .user(redisProperties.getUsername())
                .password(redisProperties.getPassword())
                .database(redisProperties.getDatabase())
                .ssl(redisProperties.getSsl().isEnabled())
                .build();
        // Connects to one node only; no cluster or sentinel settings are read.
        return new JedisPooled(poolConfig, new HostAndPort(redisProperties.getHost(), redisProperties.getPort()), clientConfig);
    }
}
