/*
 * Shared names: the request header carrying the captcha answer and the two Redis key prefixes.
 */
package com.lanlavio.captcha.common.constant;

public class Constant {

    public static final String REQ_HEAD_CODE = "captcha-code";

    public static final String REQ_CAPTCHA_KEY = "reqCaptcha:key:";

    public static final String REQ_CAPTCHA_HIS = "reqCaptcha:history:";
}
