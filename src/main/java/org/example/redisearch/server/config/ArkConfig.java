/*
 * Registers one ArkService bean built from the ark.api-key and ark.base-url properties; changing
 * the base URL points every user of this bean at another embeddings endpoint.
 */
package org.example.redisearch.server.config;

import com.volcengine.ark.runtime.service.ArkService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 方舟（Ark）嵌入服务配置
 */
@Configuration
public class ArkConfig {

    @Bean
    public ArkService arkService(@Value("${ark.api-key}") String apiKey, @Value("${ark.base-url}") String baseUrl) {
        return ArkService.builder().apiKey(apiKey).baseUrl(baseUrl).build();
    }
}
