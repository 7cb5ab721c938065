/*
 * Records how many calls one IP made to one servlet path; the record is stored as JSON under
 * getKey plus a prefix, which separates code entries from history entries.
 */
package com.lanlavio.captcha.common.dto;

/**
 * 某IP对某接口的调用记录
 */
public class CaptchaDto {

    private String ip;

    private String servletPath;

    private int count;

    public CaptchaDto() {
    }

    public CaptchaDto(String ip, String servletPath) {
        this.ip = ip;
        this.servletPath = servletPath;
    }

    /**
     * 验证码与历史记录共用的 ip+path 后缀
     */
    public String getKey() {
        return ip + ":" + servletPath;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getServletPath() {
        return servletPath;
    }

    public void setServletPath(String servletPath) {
        this.servletPath = servletPath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
