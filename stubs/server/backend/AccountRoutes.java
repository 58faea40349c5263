package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** The backend stand-in's routes for account, settings and home. */
final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(BackendStandIn b) {
        // G parking.example/api/app/sys/isRegister?phone: 1 when the officer is registered for smart
        // parking (HomeMenuHelper.checkPermission, ParkingPresenter), else 0; an unknown token is
        // refused with one of the parking server's token codes (SmartParkingTokenInterceptor)
        b.parking("app/sys/isRegister", c -> {
            if (c.user == null) {
                throw new BackendStandIn.Refusal(21, "登录已失效");
            }
            JsonObject user = b.userByPhone(c.need("phone"));
            return new JsonPrimitive(user != null && user.has("parkingRegistered")
                    && user.get("parkingRegistered").getAsBoolean() ? 1 : 0);
        });
        // G app/login.json?openId&orgId (login server, after the WeChat code is traded): PhoneNum
        // {phone, interfaceUrl} of the officer the WeChat account (its unionid) is bound to
        b.open("app/login.json", c -> {
            JsonObject account = WeChatStandIn.account(b.data, c.need("openId"));
            JsonObject user = account == null || !account.has("phone") ? null
                    : b.userByPhone(account.get("phone").getAsString());
            if (user == null) {
                throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "该微信未绑定警员");
            }
            String orgId = c.param("orgId");
            if (orgId != null && !orgId.equals(user.get("orgCode").getAsString())) {
                throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "该微信不属于所选单位");
            }
            JsonObject phone = new JsonObject();
            phone.addProperty("phone", user.get("phone").getAsString());
            phone.addProperty("interfaceUrl", b.data.get("interfaceUrl").getAsString());
            return phone;
        });
        // P app/common/advice.json mp {msg, files...}: the officer's feedback, kept with its photos
        b.signedIn("app/common/advice.json", c -> {
            c.need("msg");
            JsonObject advice = c.fields();
            advice.addProperty("policeId", c.user.get("id").getAsLong());
            b.store.add("advices", advice);
            return new JsonPrimitive("");
        });
        // P app/policeMenu/savePoliceMenu.json form {menuListArr: codes joined by commas}: the menus the
        // officer keeps on the home page (getMenuInfo.json's isActive)
        b.signedIn("app/policeMenu/savePoliceMenu.json", c -> {
            JsonArray kept = new JsonArray();
            for (String code : c.params.getOrDefault("menuListArr", "").split(",")) {
                if (!code.isEmpty()) {
                    kept.add(code);
                }
            }
            c.user.add("homeMenus", kept);
            return new JsonObject();
        });
        // G app/common/getMenu.json (the older main screen's tiles and "more menus"): MenuInfo, the data
        // file's menus by type (1 illegal, 2 accident, 3 police) as {code, isUser, isOrg}
        b.signedIn("app/common/getMenu.json", c -> {
            JsonArray orgMenus = b.org(c.user).getAsJsonArray("menus");
            String[] lists = {"illList", "accidentList", "policeList"};
            JsonObject info = new JsonObject();
            for (String list : lists) {
                info.add(list, new JsonArray());
            }
            for (JsonElement e : b.data.getAsJsonArray("menus")) {
                JsonObject menu = e.getAsJsonObject();
                int type = menu.get("menuType").getAsInt();
                if (type >= 1 && type <= lists.length) {
                    JsonObject item = new JsonObject();
                    item.add("code", menu.get("menuCode"));
                    item.addProperty("isUser", c.user.getAsJsonArray("menus").contains(menu.get("menuCode")));
                    item.addProperty("isOrg", orgMenus.contains(menu.get("menuCode")));
                    info.getAsJsonArray(lists[type - 1]).add(item);
                }
            }
            return info;
        });
    }
}
