/*
 * Exposes one GET endpoint that returns the string hello; the method body has no checks, so all
 * limiting comes from the annotation.
 */
package com.lanlavio.captcha;

import com.lanlavio.captcha.common.annotation.WebInterceptCaptcha;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例接口：每个IP每天前两次直接调用，之后需验证码，成功五次后拒绝
 */
@RestController
public class DemoController {

    @GetMapping("/hello")
    @WebInterceptCaptcha(ipUpperLimit = 5, ipTriggerLimit = 2)
    public Object hello() {
        return "hello";
    }
}
