package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * The backend stand-in's routes for messages and push. A pushed message (see
 * {@link #push}) is kept in the collection "messages" as bean/MsgBean (flag 1 read, state 1 done;
 * a type 4 alarm also carries bean/IllOperation's fields), and these endpoints serve and change it.
 */
public final class MessageRoutes {
    private MessageRoutes() {
    }

    static void register(BackendStandIn b) {
        // G identify/identifyMsgList.json?start&length&type: the officer's messages; type 0 is all
        b.signedIn("identify/identifyMsgList.json", c -> {
            Map<String, String> filters = new HashMap<>(c.params);
            filters.put("policeId", c.user.get("id").getAsString());
            if ("0".equals(c.param("type"))) {
                filters.remove("type");
            }
            return b.store.page("messages", filters);
        });
        b.signedIn("identify/msgDetail.json", c -> message(b, c));
        b.signedIn("identify/setMsgRead.json", c -> {
            message(b, c).addProperty("flag", 1);
            return null;
        });
        b.signedIn("identify/finishPoliceCall.json", c -> {
            JsonObject message = message(b, c);
            message.addProperty("flag", 1);
            message.addProperty("state", 1);
            return null;
        });
        // G app/illOperation/detail.json?id: the alarm message's IllOperation
        b.signedIn("app/illOperation/detail.json", c -> message(b, c));
        b.signedIn("app/illOperation/toBeSupervisedCarno.json", c -> handleCar(b, c, "supervised"));
        b.signedIn("app/illOperation/exemptCarno.json", c -> handleCar(b, c, "exempted"));
    }

    /**
     * Pushes a message to the officer with this phone, as the push server does: the message (JSON of
     * MsgBean's fields, e.g. {"type":3,"title":"通知","content":"…","sound":"police"}; an alarm's
     * originalPic names a picture file) is stored unread, and the answer is the extras of the JPush
     * broadcast that the app's PushReceiver gets.
     */
    public static Map<String, String> push(BackendStandIn b, String phone, String json) throws IOException {
        JsonObject message = JsonParser.parseString(json).getAsJsonObject();
        if (message.has("originalPic")) { // an alarm's picture (a file here), kept and served like an upload
            File picture = new File(message.get("originalPic").getAsString());
            message.addProperty("originalPic", b.keep(picture.getName(), Files.readAllBytes(picture.toPath())));
        }
        message.addProperty("policeId", b.userByPhone(phone).get("id").getAsLong());
        message.addProperty("flag", 0);
        message.addProperty("state", 0);
        b.store.add("messages", message);
        JsonObject extra = new JsonObject();
        extra.add("type", message.get("type"));
        extra.add("id", message.get("id"));
        extra.add("sound", message.get("sound"));
        Map<String, String> extras = new HashMap<>();
        extras.put(JPushInterface.EXTRA_TITLE, message.get("title").getAsString());
        extras.put(JPushInterface.EXTRA_MESSAGE, message.get("content").getAsString());
        extras.put(JPushInterface.EXTRA_EXTRA, extra.toString());
        BackendStandIn.log("push to " + phone + ": " + message);
        return extras;
    }

    /** The signed-in officer's message named by the id parameter; else refused. */
    private static JsonObject message(BackendStandIn b, BackendStandIn.Call c) {
        JsonObject message = b.store.find("messages", Long.parseLong(c.need("id")));
        if (!message.get("policeId").equals(c.user.get("id"))) {
            throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "记录不存在");
        }
        return message;
    }

    /** Supervises or exempts a car: the officer's alarms for its plate are marked handled. */
    private static JsonElement handleCar(BackendStandIn b, BackendStandIn.Call c, String handling) {
        String carno = c.need("carno");
        boolean found = false;
        for (JsonObject message : b.store.all("messages")) {
            if (message.get("policeId").equals(c.user.get("id")) && message.has("carno")
                    && carno.equals(message.get("carno").getAsString())) {
                message.addProperty("isExempt", 1);
                message.addProperty("handling", handling);
                found = true;
            }
        }
        if (!found) {
            throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "没有该车辆的报警");
        }
        return null;
    }
}
