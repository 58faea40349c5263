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
    @ep.f_2
    eq.d_2<WeixinOauth> getWeixinOauth(@ep.w_2 String url, @ep.t_2(a = "code") String code);


    /**
     * 登录获取用户id(手机号)
     * 
     * @param openId 微信授权token
     * @param orgId 所选部门
     * @return 手机号
     */
    @ep.f_2(a = "app/login.json")
    eq.d_2<HttpResult<PhoneNum>> getPhoneNum(@ep.t_2(a = "openId") String openId,
                                             @ep.t_2(a = "orgId") String orgId);

    /**
     * 平台登录用户验证
     *
     * @param openId 微信授权token
     * @param acId 微信id
     * @return 账户信息
     */
    @ep.f_2(a = loginCheckPath)
    eq.d_2<HttpResult<Account>> login(@ep.t_2(a = "openId") String openId,
                                      @ep.t_2(a = "acId") String acId,
                                      @ep.t_2(a = "authCode") String authCode,
                                      @ep.t_2(a = "equipmentId") String equipmentId,
                                      @ep.t_2(a = "platform") String platform);


    /**
     * No path in the annotation; the caller passes the address in url, as with getWeixinOauth. The
     * params map replaces the fixed arguments of login(), so a caller can send a different field
     * set without a new method. Keys must match what the endpoint at url expects.
     */
    @ep.f_2
    eq.d_2<HttpResult<Account>> loginWithParams(@ep.w_2 String url,
                                                @ep.u_2 Map<String, Object> params);

    /**
     * 获取登录验证码
     *
     * @param openId 微信授权token
     */
    @ep.f_2(a = "app/loginTakeCode.json")
    eq.d_2<HttpResult<SmsCode>> getSmsCode(@ep.t_2(a = "openId") String openId);

    /**
     * 获取短信验证码
     *
     * @param mobile 手机号码
     */
    @ep.f_2(a = "app/mobileLogin.json")
    eq.d_2<HttpResult<SmsCode>> getMobileSmsCode(@ep.t_2(a = "mobile") String mobile,
                                                 @ep.t_2(a = "orgId") String orgId);



    /**
     * 警队组织数据
     */
    @ep.f_2(a = "app/common/getPoliceOrg.json")
    eq.d_2<HttpResult<List<PoliceOrg>>> getPoliceOrgs();

}
