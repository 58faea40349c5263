package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

/** The backend stand-in's routes for duty, sign-in and live location, actions, tasks and contacts (jobs.md M04-M06). */
final class DutyRoutes {
    private DutyRoutes() {
    }

    static void register(BackendStandIn b) {
        // sign in and out (SignInActivity): G ?address&longitude&latitude, answers the sign's time
        b.signedIn("app/common/sign.json", c -> sign(b, c, 1));
        b.signedIn("app/common/signOut.json", c -> sign(b, c, 2));
        // G app/common/signList.json: SignList {currentTime, list: SigninBean[]}, the officer's signs
        b.signedIn("app/common/signList.json", c -> {
            JsonObject page = b.store.page("signs", mine(c));
            page.addProperty("currentTime", System.currentTimeMillis());
            return page;
        });
    }

    /** A sign record of "signs": type 1 in, 2 out; workstate is the state after it, as SigninBean reads it. */
    private static JsonElement sign(BackendStandIn b, BackendStandIn.Call c, int type) {
        JsonObject record = c.fields();
        record.add("policeId", c.user.get("id"));
        record.add("name", c.user.get("realName"));
        record.add("departmentId", c.user.get("departmentId"));
        record.addProperty("type", type);
        record.addProperty("workstate", type == 1 ? 1 : 0);
        c.user.addProperty("workstate", type == 1 ? 1 : 0);
        return new JsonPrimitive(b.store.add("signs", record).get("createTime").getAsLong());
    }

    /** The filter of the signed-in officer's own records. */
    private static Map<String, String> mine(BackendStandIn.Call c) {
        Map<String, String> filters = new HashMap<>(c.params);
        filters.put("policeId", c.user.get("id").getAsString());
        return filters;
    }
}
