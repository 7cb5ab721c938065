/*
 * Runtime annotation whose two limits the captcha aspect reads from an intercepted method: a
 * positive ipUpperLimit blocks further calls, and reaching ipTriggerLimit demands a captcha.
 */
package com.lanlavio.captcha.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface WebInterceptCaptcha {

    /**
     * 每日IP的次数上限
     */
    int ipUpperLimit() default -1;

    /**
     * IP触发次数上限
     */
    int ipTriggerLimit() default 0;
}
