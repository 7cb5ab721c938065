/*
 * Starts the Spring Boot application that serves the captcha-limited endpoint and its Redis-backed
 * helpers.
 */
package com.lanlavio.captcha;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CaptchaApplication {

    public static void main(String[] args) {
        SpringApplication.run(CaptchaApplication.class, args);
    }
}
