/*
 * Enables AspectJ-style proxying so the captcha aspect applies, and exposes the current proxy
 * through AopContext.
 */
package com.lanlavio.captcha.common.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Configuration
@EnableAspectJAutoProxy(exposeProxy = true)
public class ApplicationConfig {

}
