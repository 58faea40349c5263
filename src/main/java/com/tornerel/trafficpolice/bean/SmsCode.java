package com.tornerel.trafficpolice.bean;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * 短信验证码相关
 */
public class SmsCode implements Serializable {

    @Expose
    /**第三方 MD5 acid*/
    public String acId;
    @Expose
    /**接口名 */
    public String interfaceUrl;
    @Expose
    /**手机号 */
    public String userId;
    /**
     * A plain int; values other than 0 and 1 are not rejected here.
     */
    @Expose
    /**验证码类型：0 登录 1忘记密码 */
    public int codeType;
}
