package app.api;

import com.tornerel.trafficpolice.bean.Account;
import com.tornerel.trafficpolice.bean.PhoneNum;
import com.tornerel.trafficpolice.bean.PoliceOrg;
import com.tornerel.trafficpolice.bean.SmsCode;
import com.tornerel.trafficpolice.bean.WeixinOauth;
import com.tornerel.trafficpolice.http.HttpResult;

import java.util.List;
import java.util.Map;

/**
 * 登录api，包括登录、微信授权，获取电话号码
 */

public interface LoginApi {



    /**
     * APP_ID 微信登录ID
     */
    String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * APP_SECRET 微信密钥
     */
    String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    /**
     * 获取微信Accesscode地址
     */
    String accessTokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="
            + APP_ID + "&secret=" + APP_SECRET
            + "&grant_type=authorization_code";

    /**
     * 平台登录用户验证接口地址
     */
    String loginCheckPath = "app/loginCheck.json";

    /**
     * 微信授权
     * 
     * @param url
     * @param code 授权码
     */
    @retrofit2.http.GET
    rx.Observable<WeixinOauth> getWxAccessToken(@retrofit2.http.Url String url, @retrofit2.http.Query("code") String code);


    /**
     * 登录获取用户id(手机号)
     * 
     * @param openId 微信授权token
     * @param orgId 所选部门
     * @return 手机号
     */
    @retrofit2.http.GET("app/login.json")
    rx.Observable<HttpResult<PhoneNum>> getPhoneNum(@retrofit2.http.Query("openId") String openId,
                                             @retrofit2.http.Query("orgId") String orgId);

    /**
     * 平台登录用户验证
     *
     * @param openId 微信授权token
     * @param acId 微信id
     * @return 账户信息
     */
    @retrofit2.http.GET(loginCheckPath)
    rx.Observable<HttpResult<Account>> login(@retrofit2.http.Query("openId") String openId,
                                      @retrofit2.http.Query("acId") String acId,
                                      @retrofit2.http.Query("authCode") String authCode,
                                      @retrofit2.http.Query("equipmentId") String equipmentId,
                                      @retrofit2.http.Query("platform") String platform);


    /**
     * No path in the annotation; the caller passes the address in url, as with getWxAccessToken. The
     * params map replaces the fixed arguments of login(), so a caller can send a different field
     * set without a new method. Keys must match what the endpoint at url expects.
     */
    @retrofit2.http.GET
    rx.Observable<HttpResult<Account>> loginWithParams(@retrofit2.http.Url String url,
                                                @retrofit2.http.QueryMap Map<String, Object> params);

    /**
     * 获取登录验证码
     *
     * @param openId 微信授权token
     */
    @retrofit2.http.GET("app/loginTakeCode.json")
    rx.Observable<HttpResult<SmsCode>> getSmsCode(@retrofit2.http.Query("openId") String openId);

    /**
     * 获取短信验证码
     *
     * @param mobile 手机号码
     */
    @retrofit2.http.GET("app/mobileLogin.json")
    rx.Observable<HttpResult<SmsCode>> getMobileSmsCode(@retrofit2.http.Query("mobile") String mobile,
                                                 @retrofit2.http.Query("orgId") String orgId);



    /**
     * 警队组织数据
     */
    @retrofit2.http.GET("app/common/getPoliceOrg.json")
    rx.Observable<HttpResult<List<PoliceOrg>>> getPoliceOrgs();

}
