/*
 * Resolves a request's client IP, preferring the first X-Forwarded-For entry over the socket
 * address.
 */
package com.lanlavio.captcha.common.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class IpUtils {

    /**
     * 客户端IP：经代理时取 X-Forwarded-For 的第一个地址
     */
    public static String getIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.isNotBlank(forwarded)) {
            return StringUtils.substringBefore(forwarded, ",").trim();
        }
        return request.getRemoteAddr();
    }
}
