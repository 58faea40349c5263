package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend stand-in's routes for violation collection, offline cache and auto-upload.
 * Collections: "illegalParks" (parking, reverse, lock, line, e-bike and vehicle-info records with their
 * "type"), "illegalThroughs" (ban-break), "parkInfos" (real-time parking), "streetParks" (street parking)
 * and "throughCollects" (restricted-traffic management). Ids are unique over all of them, so the shared
 * detail, second-capture and abnormal-report endpoints find a record by its id alone.
 */
final class CollectionRoutes {
    private static final String[] COLLECTIONS = {"illegalParks", "illegalThroughs", "parkInfos", "streetParks",
        "throughCollects"};
    /** The code the second-capture lookups answer for a plate with no first capture awaiting its second. */
    private static final int NO_FIRST_CAPTURE = 2;
    /** The code a first capture is refused with while the plate's earlier one awaits its second capture. */
    private static final int SECOND_DUE = 110;

    private CollectionRoutes() {
    }

    static void register(BackendStandIn b) {
        // my collections by type, the entry screens' checks and saves, one record, abnormal report
        b.signedIn("app/illegalPark/list.json", c -> page(b, "illegalParks", c, false, "type"));
        b.signedIn("app/illegalThrough/list.json", c -> page(b, "illegalThroughs", c, false));
        b.signedIn("app/illegalPark/queryCarNoRecord.json", c -> plateRecords(b, "illegalParks", c, "type"));
        b.signedIn("app/illegalPark/checkRoadCollect.json", c -> {
            JsonObject answer = new JsonObject(); // isCollect 0: the road is under automatic collection
            answer.addProperty("isCollect", b.data.getAsJsonArray("autoCollectRoads")
                .contains(new JsonPrimitive(Long.parseLong(c.need("roadId")))) ? 0 : 1);
            return answer;
        });
        for (String path : new String[] {"app/illegalPark/save.json", "app/illegalPark/saveCarNo.json"}) {
            b.signedIn(path, c -> save(b, "illegalParks", c).get("id"));
        }
        for (String path : new String[] {"app/illegalPark/detail.json", "app/illegalThrough/detail.json",
            "app/parkIllegal/info/detail.json", "app/throughCollect/detail.json"}) {
            b.signedIn(path, c -> detail(find(b, c)));
        }
        b.signedIn("app/illegalPark/reportAbnormal.json", c -> {
            JsonObject record = find(b, c);
            record.addProperty("state", 8);
            record.addProperty("stateName", "异常处理中");
            record.add("abnormalPic", pictures(c));
            return new JsonPrimitive("");
        });
        // real-time and street parking
        b.signedIn("app/parkIllegal/info/list.json", c -> leaderPage(b, "parkInfos", c));
        b.signedIn("app/streetIllegal/listPaging.json", c -> leaderPage(b, "streetParks", c));
        b.signedIn("app/parkIllegal/info/confirmAbnormal.json", c -> {
            JsonObject record = find(b, c);
            if (!c.user.get("isLeader").getAsBoolean() || record.get("state").getAsInt() != 8) {
                throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "无权确认该异常");
            }
            record.addProperty("state", 9);
            record.addProperty("stateName", "异常已确认");
            return new JsonPrimitive("");
        });
        b.signedIn("app/streetIllegal/queryCarNoRecord.json", c -> plateRecords(b, "streetParks", c));
        b.signedIn("app/streetIllegal/save.json", c -> save(b, "streetParks", c));
        // first capture, then the second for a plate whose first capture awaits it
        firstAndSecond(b, "parkInfos", "app/parkIllegal/info/");
        firstAndSecond(b, "illegalThroughs", "app/illegalThrough/");
        firstAndSecond(b, "throughCollects", "app/throughCollect/");
        b.signedIn("app/parkIllegal/info/secAdd.json", c -> firstCapture(find(b, c)));
        b.signedIn("app/illegalThrough/secAdd.json", c -> firstCapture(find(b, c)));
        // restricted-traffic management; queryType 1 lists mine, 0 everyone's for a plate or an ID
        b.signedIn("app/throughCollect/list.json", c -> page(b, "throughCollects", c,
            "0".equals(c.param("queryType")), "carNo", "identNo"));
        b.signedIn("app/throughCollect/countCollect.json", c -> count(b, "carNo", c));
        b.signedIn("app/throughCollect/countIdentNo.json", c -> count(b, "identNo", c));
    }

    /** queryCarNoSec, save and secSave of a collection whose records take a second capture. */
    private static void firstAndSecond(BackendStandIn b, String collection, String prefix) {
        b.signedIn(prefix + "queryCarNoSec.json", c -> {
            JsonObject first = awaitingSecond(b, collection, c.need("carNo"));
            if (first == null) {
                throw new BackendStandIn.Refusal(NO_FIRST_CAPTURE, "该车辆无待二次采集的记录");
            }
            return first;
        });
        b.signedIn(prefix + "save.json", c -> {
            JsonObject first = awaitingSecond(b, collection, c.need("carNo"));
            if (first != null) {
                throw new BackendStandIn.Refusal(SECOND_DUE, "该车辆已首次采集，请二次采集", first);
            }
            return save(b, collection, c);
        });
        b.signedIn(prefix + "secSave.json", c -> {
            JsonObject first = find(b, c);
            first.getAsJsonArray("picList").addAll(pictures(c));
            first.addProperty("secondTime", System.currentTimeMillis());
            return new JsonPrimitive("");
        });
    }

    /**
     * Stores what a collection screen posts: its fields, the officer, the road's name (from data.json's
     * roads, or as sent for a new road), the photos as picList and state 1 (collected).
     */
    private static JsonObject save(BackendStandIn b, String collection, BackendStandIn.Call c) {
        JsonObject record = c.fields();
        record.remove("files");
        record.addProperty("policeId", c.user.get("id").getAsLong());
        record.addProperty("operatorName", c.user.get("realName").getAsString());
        record.addProperty("departmentId", c.user.get("departmentId").getAsLong());
        for (JsonElement road : b.data.getAsJsonArray("roads")) {
            if (road.getAsJsonObject().get("id").getAsString().equals(c.need("roadId"))) {
                record.add("roadName", road.getAsJsonObject().get("name"));
            }
        }
        record.addProperty("state", 1);
        record.addProperty("stateName", "已采集");
        record.add("picList", pictures(c));
        b.store.add(collection, record);
        record.add("collectTime", record.get("createTime"));
        return record;
    }

    /** The uploaded photos (a recognised plate's cut image first) as PicList {picName, imgUrl, uploadTime}. */
    private static JsonArray pictures(BackendStandIn.Call c) {
        JsonArray list = new JsonArray();
        List<String> urls = new ArrayList<>(c.files.getOrDefault("files", new ArrayList<>()));
        List<String> names = new ArrayList<>(java.util.Arrays.asList(c.params.getOrDefault("remarks", "").split(",")));
        if (c.param("cutImageUrl") != null) {
            urls.add(0, c.param("cutImageUrl"));
            names.add(0, "车牌照片");
        }
        for (int i = 0; i < urls.size(); i++) {
            JsonObject picture = new JsonObject();
            picture.addProperty("picName", i < names.size() ? names.get(i) : "");
            picture.addProperty("imgUrl", urls.get(i));
            picture.addProperty("uploadTime", System.currentTimeMillis());
            list.add(picture);
        }
        return list;
    }

    /** The record of any collection that the query's id names. */
    private static JsonObject find(BackendStandIn b, BackendStandIn.Call c) {
        long id = Long.parseLong(c.need("id"));
        for (String collection : COLLECTIONS) {
            for (JsonObject record : b.store.all(collection)) {
                if (record.get("id").getAsLong() == id) {
                    return record;
                }
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "记录不存在");
    }

    /** IllegallDetail {illegalCollect, picList, abnormalPic}. */
    private static JsonObject detail(JsonObject record) {
        JsonObject detail = new JsonObject();
        detail.add("illegalCollect", record);
        detail.add("picList", record.get("picList"));
        detail.add("abnormalPic", record.get("abnormalPic"));
        return detail;
    }

    /** BanbreakCollected {illegalCollect, pictures, roadName}: the first capture a second one follows. */
    private static JsonObject firstCapture(JsonObject record) {
        JsonObject collected = new JsonObject();
        collected.add("illegalCollect", record);
        collected.add("pictures", record.get("picList"));
        collected.add("roadName", record.get("roadName"));
        return collected;
    }

    /** The newest record of the plate that has no second capture yet, with deckCarNo; or null. */
    private static JsonObject awaitingSecond(BackendStandIn b, String collection, String carNo) {
        for (JsonObject record : b.store.all(collection)) {
            if (carNo.equals(record.get("carNo").getAsString()) && !record.has("secondTime")) {
                record.addProperty("deckCarNo", carNo);
                return record;
            }
        }
        return null;
    }

    /**
     * The duplicate check of a plate (queryCarNoRecord): code 1 with BanbreakQueryRecord {deckCarNo,
     * syleTo: [{id, address, timeAgo}]} when the collection holds the plate (of the query's fields), else
     * nothing to warn of.
     */
    private static JsonElement plateRecords(BackendStandIn b, String collection, BackendStandIn.Call c,
        String... fields) {
        JsonArray found = new JsonArray();
        for (JsonObject record : b.store.all(collection)) {
            if (matches(record, c, c.need("carNo"), "carNo") && matches(record, c, null, fields)) {
                JsonObject seen = new JsonObject();
                seen.add("id", record.get("id"));
                seen.add("address", record.get("address"));
                seen.addProperty("timeAgo", (System.currentTimeMillis() - record.get("createTime").getAsLong())
                    / 3600000);  // hours, as the dialog reads it
                found.add(seen);
            }
        }
        if (found.size() == 0) {
            return null;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("deckCarNo", c.need("carNo"));
        answer.add("syleTo", found);
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "该车辆已有采集记录", answer);
    }

    /** Whether the record's fields equal the query's (or the given value) wherever the query names them. */
    private static boolean matches(JsonObject record, BackendStandIn.Call c, String value, String... fields) {
        for (String field : fields) {
            String wanted = value != null ? value : c.param(field);
            if (wanted != null && (!record.has(field) || !wanted.equals(record.get(field).getAsString()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * HttpList {total, list}, newest first: the signed-in officer's records (everyone's when all), those
     * whose fields equal the query's named ones and whose plate or road holds its search text; paged by
     * start and length.
     */
    private static JsonObject page(BackendStandIn b, String collection, BackendStandIn.Call c, boolean all,
        String... fields) {
        List<JsonObject> found = new ArrayList<>();
        String search = c.param("search");
        for (JsonObject record : b.store.all(collection)) {
            boolean mine = record.get("policeId").getAsLong() == c.user.get("id").getAsLong();
            String text = record.get("carNo").getAsString() + record.get("roadName");
            if ((all || mine) && matches(record, c, null, fields) && (search == null || text.contains(search))) {
                found.add(record);
            }
        }
        return c.page(found);
    }

    /** SsHttpList: my records of a state, with permission (to confirm abnormal reports) for a leader. */
    private static JsonObject leaderPage(BackendStandIn b, String collection, BackendStandIn.Call c) {
        JsonObject page = page(b, collection, c, false, "state");
        page.add("permission", c.user.get("isLeader"));
        return page;
    }

    /** How many restricted-traffic records (everyone's) hold this plate or ID number, as text. */
    private static JsonElement count(BackendStandIn b, String field, BackendStandIn.Call c) {
        int count = 0;
        for (JsonObject record : b.store.all("throughCollects")) {
            count += matches(record, c, c.need(field), field) ? 1 : 0;
        }
        return new JsonPrimitive(String.valueOf(count));
    }
}
