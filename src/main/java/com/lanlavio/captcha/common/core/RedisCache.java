/*
 * Wraps StringRedisTemplate's string value operations so callers can read an entry by key, write
 * one that expires after the given timeout, or delete it.
 */
package com.lanlavio.captcha.common.core;

import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisCache {

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    public String getCacheObject(String key) {
        // Returns null when the key is absent or has already expired.
        return stringRedisTemplate.opsForValue().get(key);
    }

    public void setCacheObject(String key, String value, long timeout, TimeUnit unit) {
        stringRedisTemplate.opsForValue().set(key, value, timeout, unit);
    }

    public void deleteObject(String key) {
        stringRedisTemplate.delete(key);
    }
}
