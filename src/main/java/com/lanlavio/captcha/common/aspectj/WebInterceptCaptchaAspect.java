/*
 * Guards annotated web methods with a call counter and an image captcha, both kept in Redis. The
 * around advice loads the count stored as JSON under the history prefix plus the key of a
 * CaptchaDto built from the client IP and servlet path. It rejects the call once a positive upper
 * limit is reached. At or above the trigger limit it hands off to captcha(), which lets the call
 * proceed only when the request header matches the stored code. doAfterReturning increments that
 * same history record, with a one-day expiry.
 */
package com.lanlavio.captcha.common.aspectj;

import com.alibaba.fastjson2.JSONObject;
import com.lanlavio.captcha.common.annotation.WebInterceptCaptcha;
import com.lanlavio.captcha.common.constant.Constant;
import com.lanlavio.captcha.common.core.RedisCache;
import com.lanlavio.captcha.common.dto.CaptchaDto;
import com.lanlavio.captcha.common.dto.Result;
import com.lanlavio.captcha.common.util.IpUtils;
import com.wf.captcha.ArithmeticCaptcha;
import com.wf.captcha.SpecCaptcha;
import com.wf.captcha.base.Captcha;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Aspect
@Order(1)
@Component
public class WebInterceptCaptchaAspect {

    private static final Logger log = LoggerFactory.getLogger(WebInterceptCaptchaAspect.class);

    /**
     * Holds both the history JSON and the current captcha text; both advices and captcha() go
     * through it.
     */
    @Resource
    private RedisCache redisCache;

    @Pointcut(value = "@annotation(com.lanlavio.captcha.common.annotation.WebInterceptCaptcha)")
    public void captchaPointCut() {

    }

    @Around(value = "captchaPointCut()")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        MethodSignature signature = (MethodSignature) point.getSignature();
        WebInterceptCaptcha webInterceptCaptcha = signature.getMethod().getAnnotation(WebInterceptCaptcha.class);
        // Needs a servlet request bound to the current thread; outside one, getRequestAttributes
        // returns null.
        ServletRequestAttributes sra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = sra.getRequest();
        String ip = IpUtils.getIpAddr(request);
        String servletPath = request.getServletPath();
        // captcha对象
        CaptchaDto dto = new CaptchaDto(ip, servletPath);
        // 查询对于历史key
        String historyKey = Constant.REQ_CAPTCHA_HIS + dto.getKey();
        // A stored record replaces the fresh dto, so the checks below use the count accumulated
        // for this IP and path.
        String historyJson = redisCache.getCacheObject(historyKey);
        if (StringUtils.isNotBlank(historyJson)) {
            dto = JSONObject.parseObject(historyJson, CaptchaDto.class);
        }
        // 如果上限
        if (webInterceptCaptcha.ipUpperLimit() > 0 && webInterceptCaptcha.ipUpperLimit() <= dto.getCount()) {
            // Returned as a JSON string, while the captcha path returns a Result object.
            return JSONObject.toJSONString(Result.failed("今日调用次数已达上限"));
        }
        // 超过指定上限，则返回验证码
        if (webInterceptCaptcha.ipTriggerLimit() <= dto.getCount()) {
            return captcha(point, request, dto);
        }
        return point.proceed();
    }

    /**
     * Thrown exceptions leave the count unchanged. Synchronized so that concurrent calls read and write the
     * count one at a time and no increment is lost.
     */
    @AfterReturning(returning = "object", pointcut = "captchaPointCut()")
    public synchronized void doAfterReturning(Object object) {
        // 记录调用次数
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        String ip = IpUtils.getIpAddr(request);
        String servletPath = request.getServletPath();
        // captcha对象
        CaptchaDto dto = new CaptchaDto(ip, servletPath);
        // 查询对于历史key
        String historyKey = Constant.REQ_CAPTCHA_HIS + dto.getKey();
        // Counting starts at 1 when no record exists; otherwise the stored count grows by one,
        // e.g. 4 becomes 5.
        String historyJson = redisCache.getCacheObject(historyKey);
        if (StringUtils.isNotBlank(historyJson)) {
            dto = JSONObject.parseObject(historyJson, CaptchaDto.class);
            dto.setCount(dto.getCount() + 1);
        } else {
            dto.setCount(1);
        }
        // 过期时间一天，每次请求，对于IP+Url的调用次数加一
        redisCache.setCacheObject(historyKey, JSONObject.toJSONString(dto), 1, TimeUnit.DAYS);
    }

    /**
     * 验证码
     */
    private Object captcha(ProceedingJoinPoint point, HttpServletRequest request, CaptchaDto dto) throws Throwable {
        // Same dto key as the history record but under its own prefix, so the code and the count
        // expire independently.
        String key = Constant.REQ_CAPTCHA_KEY + dto.getKey();
        // 请求头获取code
        String code = request.getHeader(Constant.REQ_HEAD_CODE);
        // 查询验证码
        String tmpCode = redisCache.getCacheObject(key);
        // A blank value means no code was issued or its 300 seconds ran out, so any header falls
        // through to a new captcha.
        if (StringUtils.isNotBlank(tmpCode)) {
            // 比较code是否相同
            if (StringUtils.equalsIgnoreCase(code, tmpCode)) {
                // Deleted before proceeding so one code admits one call; the next gated call
                // receives a new captcha.
                redisCache.deleteObject(key);
                return point.proceed();
            }
        }
        // 没有验证码 或者验证码不对，都重新生成，并返回
        Captcha specCaptcha = easyGenerateCode();
        log.info("captcha generated");
        // Overwrites any earlier code, so only the answer to the latest image is accepted, and
        // only for 300 seconds.
        redisCache.setCacheObject(key, specCaptcha.text(), 300, TimeUnit.SECONDS);
        return Result.captcha(specCaptcha.toBase64());
    }

    /**
     * 随机生成一种验证码类型
     *
     * @return Captcha
     */
    private Captcha easyGenerateCode() {
        Random random = new Random();
        // Equal odds between a five-character text captcha and an arithmetic captcha of length 2;
        // in both cases text() is what the header must match.
        int type = random.nextInt(2);
        Captcha specCaptcha;
        if (type == 0) {
            specCaptcha = new SpecCaptcha();
            specCaptcha.setLen(5);
        } else {
            specCaptcha = new ArithmeticCaptcha();
            specCaptcha.setLen(2);
        }
        return specCaptcha;
    }
}
