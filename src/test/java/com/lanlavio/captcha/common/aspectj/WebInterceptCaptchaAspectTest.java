/*
 * Drives /hello over HTTP and reads Redis directly to check the per-IP captcha rules. A forged
 * X-Forwarded-For header makes two fixed addresses act as separate clients, and the key helpers
 * rebuild the server's keys through CaptchaDto.getKey. Keys for both addresses are wiped before
 * and after every test, so each test starts from zero calls.
 */
package com.lanlavio.captcha.common.aspectj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.lanlavio.captcha.common.constant.Constant;
import com.lanlavio.captcha.common.dto.CaptchaDto;
import com.lanlavio.captcha.common.dto.Result;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Calls the example endpoint (trigger 2, upper 5) on a running server; needs Redis on localhost:6379.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebInterceptCaptchaAspectTest {

    private static final String CLIENT = "192.0.2.1";

    private static final String OTHER = "192.0.2.2";

    @Resource
    private TestRestTemplate rest;

    @Resource
    private StringRedisTemplate redis;

    @BeforeEach
    @AfterEach
    void clearKeys() {
        // Deletes every key that starts with reqCaptcha: and contains a 192.0.2.x address, leaving
        // other clients' keys in place.
        redis.delete(redis.keys("reqCaptcha:*:192.0.2.*"));
    }

    private String call(String ip, String code) {
        HttpHeaders headers = new HttpHeaders();
        // The client address comes first and a proxy address second, so IpUtils takes the client
        // from before the comma.
        headers.set("X-Forwarded-For", ip + ", 127.0.0.1");
        if (code != null) {
            headers.set(Constant.REQ_HEAD_CODE, code);
        }
        return rest.exchange("/hello", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    private String key(String prefix, String ip) {
        return prefix + new CaptchaDto(ip, "/hello").getKey();
    }

    private int count(String ip) {
        // Parses the stored JSON history record and returns its count of calls that reached the
        // endpoint.
        return JSONObject.parseObject(redis.opsForValue().get(key(Constant.REQ_CAPTCHA_HIS, ip)), CaptchaDto.class).getCount();
    }

    private void assertCaptcha(String body) {
        JSONObject json = JSONObject.parseObject(body);
        assertEquals(Result.CAPTCHA, json.getIntValue("code"));
        assertTrue(json.getString("data").startsWith("data:image/png;base64,"));
    }

    @Test
    void countsSuccessfulCallsPerClientAndPathForADay() {
        assertEquals("hello", call(CLIENT, null));
        assertEquals("hello", call(CLIENT, null));
        assertEquals("hello", call(OTHER, null));
        assertEquals(2, count(CLIENT));
        assertEquals(1, count(OTHER));
        long ttl = redis.getExpire(key(Constant.REQ_CAPTCHA_HIS, CLIENT));
        // 86400 seconds is one day; the 400-second margin allows for slow runs.
        assertTrue(ttl > 86000 && ttl <= 86400);
    }

    @Test
    void concurrentCallsFromOneClientAreAllCounted() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // Eight simultaneous calls come from one client; however many pass, the stored count must
        // equal that number, so no increment may be lost to a race.
        List<Future<String>> bodies = pool.invokeAll(Collections.nCopies(8, () -> call(CLIENT, null)));
        pool.shutdown();
        int passed = 0;
        for (Future<String> body : bodies) {
            passed += "hello".equals(body.get()) ? 1 : 0;
        }
        assertEquals(passed, count(CLIENT));
    }

    @Test
    void fromTriggerLimitOnlyTheStoredCodeLetsOneCallThrough() {
        call(CLIENT, null);
        call(CLIENT, null);
        // The third call is past the trigger limit of 2, so it gets a captcha instead of hello.
        assertCaptcha(call(CLIENT, null));
        long ttl = redis.getExpire(key(Constant.REQ_CAPTCHA_KEY, CLIENT));
        assertTrue(ttl > 0 && ttl <= 300);
        assertCaptcha(call(CLIENT, "wrong"));
        // The wrong code was rejected without being counted, so the count stays at 2.
        assertEquals(2, count(CLIENT));
        // the image shows letters in capitals
        String code = redis.opsForValue().get(key(Constant.REQ_CAPTCHA_KEY, CLIENT)).toUpperCase();
        assertEquals("hello", call(CLIENT, code));
        // The same code fails a second time, so each stored code admits only one call.
        assertCaptcha(call(CLIENT, code));
        assertEquals(3, count(CLIENT));
    }

    @Test
    void upperLimitRefusesTheClientForTheDay() {
        call(CLIENT, null);
        call(CLIENT, null);
        // Each round first draws a fresh captcha and then answers it, so calls three to five pass.
        for (int i = 0; i < 3; i++) {
            call(CLIENT, null);
            assertEquals("hello", call(CLIENT, redis.opsForValue().get(key(Constant.REQ_CAPTCHA_KEY, CLIENT))));
        }
        // Five counted calls reach the upper limit, so a call without a code is refused, while the
        // other address still passes.
        JSONObject refused = JSONObject.parseObject(call(CLIENT, null));
        assertEquals("今日调用次数已达上限", refused.getString("msg"));
        assertEquals("hello", call(OTHER, null));
    }
}
