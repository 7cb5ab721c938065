/*
 * Builds the response body for refused or challenged calls; the fields are final and are set only
 * through the two factories, each of which fixes its own code.
 */
package com.lanlavio.captcha.common.dto;

/**
 * 接口返回体
 */
public class Result {

    public static final int FAILED = 500;

    public static final int CAPTCHA = 1001;

    private final int code;

    private final String msg;

    private final String data;

    private Result(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static Result failed(String msg) {
        return new Result(FAILED, msg, null);
    }

    /**
     * @param image base64 PNG 验证码图片
     */
    public static Result captcha(String image) {
        // The image string is expected to begin with data:image/png;base64, which the test
        // asserts.
        return new Result(CAPTCHA, "请输入验证码", image);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
