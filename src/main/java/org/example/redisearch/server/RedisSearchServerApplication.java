/*
 * Starts the Spring Boot application with scheduling enabled, which wires the Redis client, the
 * binlog handlers and the vector endpoints below.
 */
package org.example.redisearch.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 主入口
 */
@EnableScheduling
@SpringBootApplication
public class RedisSearchServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(RedisSearchServerApplication.class, args);
    }

}
