package backend;

import backend.BackendStandIn.Call;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The backend stand-in's routes for accidents and their statistics. Normal accidents
 * are kept in "accidents", fast-handled ones in "fastAccidents": the form fields as sent, the parties
 * ("parties", from accidentInfoStr or the legacy pta/ptb/ptc fields), the photos ("picList"), the
 * names of the codes they name and a state (normal: 0 open, 1 closed; fast: 11 new, 0 handled, 9
 * audited). Remarks are kept in "accidentRemarks". Codes and weather come from data.json.
 */
final class AccidentRoutes {
    private static final String ACCIDENTS = "accidents", FAST = "fastAccidents";
    /** A party's code fields, the code list they come from and the name the detail shows. */
    private static final String[][] PARTY_CODES = {{"vehicleId", "vehicle", "vehicleName"},
        {"direct", "driverDirect", "directName"}, {"behaviourId", "behaviour", "behaviourName"},
        {"insuranceCompanyId", "insuranceCompany", "insuranceCompanyName"},
        {"responsibilityId", "responsibility", "responsibilityName"}};

    private AccidentRoutes() {
    }

    static void register(BackendStandIn b) {
        b.signedIn("app/accident/getCodes.json", c -> codes(b));
        b.signedIn("app/common/getWeather.json", c -> b.data.get("weather"));
        for (String kind : new String[] {"accident", "fastAccident"}) {
            String collection = kind + "s";
            b.signedIn("app/" + kind + "/saveApp.json", c -> save(b, collection, c));
            b.signedIn("app/" + kind + "/listPaging.json", c -> c.page(matching(b, collection, r -> listed(r, c))));
            b.signedIn("app/" + kind + "/detailApp.json", c -> detail(b.store.find(collection, id(c))));
        }
        // history by plate (queryType 1), licence (2) or the caller's phone (3): the list and its count
        b.signedIn("app/accident/accidentList.json", c -> c.page(history(b, c)));
        b.signedIn("app/accident/countAccident.json", c -> new JsonPrimitive(String.valueOf(history(b, c).size())));
        for (String[] by : new String[][] {{"Carno", "carNo", "carNo"}, {"IdNo", "idNo", "idNo"},
            {"TelNum", "telNum", "phone"}}) {
            b.signedIn("app/accident/countAccidentBy" + by[0] + ".json", c -> happened(b, c, by[2], c.need(by[1])));
        }
        b.signedIn("app/accident/remarkList.json", c -> {
            JsonArray remarks = new JsonArray();
            matching(b, "accidentRemarks", r -> r.get("accidentId").getAsLong() == id(c)).forEach(remarks::add);
            return remarks;
        });
        b.signedIn("app/accident/addRemark.json", c -> {
            JsonObject remark = new JsonObject();
            remark.addProperty("accidentId", id(c));
            remark.addProperty("contents", c.need("remark"));
            remark.addProperty("createName", c.user.get("realName").getAsString());
            return b.store.add("accidentRemarks", remark).get("id");
        });
        // fast accidents: the officer's permission, the parties to handle, handling and audit
        b.signedIn("app/fastAccident/checkPermiss.json", c -> {
            JsonObject permission = new JsonObject();
            permission.addProperty("hasPermiss", b.data.getAsJsonArray("fastAccidentHandlers").contains(c.user.get("id")));
            return permission;
        });
        b.signedIn("app/fastAccident/accidentDetail.json", c -> {
            JsonArray parties = b.store.find(FAST, id(c)).getAsJsonArray("parties"), list = new JsonArray();
            for (int i = 0; i < parties.size(); i++) {
                JsonObject party = new JsonObject();
                party.addProperty("id", String.valueOf(i));
                party.add("name", parties.get(i).getAsJsonObject().get("name"));
                list.add(party);
            }
            return list;
        });
        b.signedIn("app/fastAccident/dealAccident.json", c -> {
            JsonElement sent = JsonParser.parseString(c.need("accidentJson")); // a JSON string of the JSON
            JsonObject deal = JsonParser.parseString(sent.isJsonPrimitive() ? sent.getAsString() : sent.toString())
                .getAsJsonObject();
            JsonObject record = b.store.find(FAST, deal.get("id").getAsLong());
            for (JsonElement e : deal.getAsJsonArray("accidentInfoList")) {
                party(record, e.getAsJsonObject().get("id").getAsInt())
                    .add("responsibilityId", e.getAsJsonObject().get("responsibilityId"));
            }
            named(codes(b), record);
            return operate(record, 0, "operatorName", c);
        });
        b.signedIn("app/fastAccident/audit.json", c -> operate(b.store.find(FAST, id(c)), 9, "identPoliceName", c));
        // statistics of the normal accidents: this month (thirty), the last (sixty) and the one before
        // (ninety), open (accidentState 0) or closed (1); and the list of one of them (timeType 1-3)
        b.signedIn("app/accident/accidentReports.json", c -> {
            JsonObject report = new JsonObject();
            String[] names = {"thirty", "sixty", "ninety"};
            for (int months = 0; months < 3; months++) {
                report.addProperty(names[months], String.valueOf(reported(b, c, months).size()));
            }
            return report;
        });
        b.signedIn("app/accident/accidentTotalPage.json",
            c -> c.page(reported(b, c, Integer.parseInt(c.need("timeType")) - 1)));
    }

    private static long id(Call c) {
        return Long.parseLong(c.need("id"));
    }

    /** The cause, road and party codes (AccidentCause): data.json's, with its roads and car types. */
    private static JsonObject codes(BackendStandIn b) {
        JsonObject codes = b.data.getAsJsonObject("accidentCodes").deepCopy();
        codes.add("road", b.data.get("roads"));
        codes.add("vehicle", b.data.get("carTypes"));
        return codes;
    }

    /**
     * P app/(fast)accident/saveApp.json mp: a new accident (happenTimeStr, roadId, address, causesType,
     * weather, injuredNum, roadType, callpoliceMan(Phone), accidentInfoStr, files, certFiles with
     * certRemarks), or with "id" a change of a stored one (handling, closing: state; legacy party
     * fields; delImageIds). Answers the accident's id.
     */
    private static JsonElement save(BackendStandIn b, String collection, Call c) {
        JsonObject record;
        if (c.param("id") != null) {
            record = b.store.find(collection, id(c));
        } else {
            c.need("happenTimeStr");
            c.need("roadId");
            c.need("address");
            record = new JsonObject();
            record.addProperty("policeId", c.user.get("id").getAsLong());
            record.addProperty("entryManName", c.user.get("realName").getAsString());
            record.addProperty("departmentName", c.user.get("departmentName").getAsString());
            record.addProperty("source", "民警录入");
            record.addProperty("state", FAST.equals(collection) ? 11 : 0);
            record.add("parties", new JsonArray());
            record.add("picList", new JsonArray());
        }
        for (Map.Entry<String, String> field : c.params.entrySet()) {
            String key = field.getKey(), value = field.getValue();
            if (key.matches("pt[abc][A-Z].*")) { // the legacy form: ptaName, ptbCarNo, ...
                String name = key.substring(3).replace("Describe", "Resume");
                party(record, key.charAt(2) - 'a').addProperty(Character.toLowerCase(name.charAt(0)) + name.substring(1), value);
            } else if ("accidentInfoStr".equals(key)) {
                record.add("parties", JsonParser.parseString(value));
            } else if ("delImageIds".equals(key)) {
                JsonArray pics = record.getAsJsonArray("picList");
                for (int i = pics.size() - 1; i >= 0; i--) {
                    if (Arrays.asList(value.split(",")).contains(pics.get(i).getAsJsonObject().get("id").getAsString())) {
                        pics.remove(i);
                    }
                }
            } else if (!"id".equals(key)) {
                record.addProperty(key, value);
            }
        }
        String remarks = c.param("certRemarks");
        addPhotos(record, c.files.get("files"), null);
        addPhotos(record, c.files.get("certFiles"), remarks == null ? null : remarks.split(","));
        String time = record.get("happenTimeStr").getAsString();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try { // as the entry screen sends it, or the time the detail gave (the change screen)
            record.addProperty("happenTime", time.matches("\\d+") ? Long.parseLong(time) : format.parse(time).getTime());
        } catch (ParseException e) {
            throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "事故时间格式错误");
        }
        record.addProperty("happenTimeStr", format.format(record.get("happenTime").getAsLong()));
        named(codes(b), record);
        return (record.has("id") ? record : b.store.add(collection, record)).get("id"); // a new one once complete
    }

    private static void addPhotos(JsonObject record, List<String> urls, String[] names) {
        JsonArray pics = record.getAsJsonArray("picList");
        for (int i = 0; urls != null && i < urls.size(); i++) {
            JsonObject pic = new JsonObject();
            pic.addProperty("id", pics.size() == 0 ? 1 : pics.get(pics.size() - 1).getAsJsonObject().get("id").getAsLong() + 1);
            pic.addProperty("picName", names != null && i < names.length ? names[i] : "现场照片");
            pic.addProperty("imgUrl", urls.get(i));
            pic.addProperty("uploadTime", System.currentTimeMillis());
            pics.add(pic);
        }
    }

    /** Party index of the record (created empty up to it). */
    private static JsonObject party(JsonObject record, int index) {
        JsonArray parties = record.getAsJsonArray("parties");
        while (parties.size() <= index) {
            parties.add(new JsonObject());
        }
        return parties.get(index).getAsJsonObject();
    }

    /** Adds the names of the codes the record and its parties name. */
    private static void named(JsonObject codes, JsonObject record) {
        name(codes, record, "roadId", "road", "roadName");
        name(codes, record, "causesType", "cause", "causesName");
        name(codes, record, "roadType", "roadType", "roadTypeName");
        for (JsonElement party : record.getAsJsonArray("parties")) {
            for (String[] code : PARTY_CODES) {
                name(codes, party.getAsJsonObject(), code[0], code[1], code[2]);
            }
        }
    }

    private static void name(JsonObject codes, JsonObject target, String field, String list, String nameField) {
        if (!target.has(field)) {
            return;
        }
        for (JsonElement e : codes.getAsJsonArray(list)) {
            JsonObject code = e.getAsJsonObject();
            if ((code.has("id") ? code.get("id") : code.get("type")).getAsString().equals(target.get(field).getAsString())) {
                target.add(nameField, code.get("name"));
            }
        }
    }

    private static JsonObject operate(JsonObject record, int state, String officerField, Call c) {
        record.addProperty("state", state);
        record.addProperty(officerField, c.user.get("realName").getAsString());
        return new JsonObject();
    }

    /** AccidentDetail: the accident (with the legacy pta/ptb/ptc fields of its first parties), photos, parties. */
    private static JsonObject detail(JsonObject record) {
        JsonObject accident = record.deepCopy(), flags = new JsonObject(), detail = new JsonObject();
        JsonArray parties = record.getAsJsonArray("parties");
        for (int i = 0; i < Math.min(3, parties.size()); i++) {
            for (Map.Entry<String, JsonElement> field : parties.get(i).getAsJsonObject().entrySet()) {
                String name = field.getKey().replace("resume", "describe");
                name = "pt" + (char) ('a' + i) + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                (name.contains("IsZk") ? flags : accident).add(name, field.getValue());
            }
        }
        detail.add("accident", accident);
        detail.add("picList", record.get("picList"));
        detail.add("accidentList", parties);
        detail.add("accidentVo", flags);
        return detail;
    }

    private static List<JsonObject> matching(BackendStandIn b, String collection, Predicate<JsonObject> test) {
        List<JsonObject> records = b.store.all(collection);
        records.removeIf(test.negate());
        return records;
    }

    /**
     * The officer's own accidents, by the list filters: stateType (0 open, 1 closed, 2 followed, 3 all),
     * search (a plate, name or phone of a party, or the address), name (a party's), address,
     * happenTimeStr..happenTimeStrEnd.
     */
    private static boolean listed(JsonObject r, Call c) {
        int state = r.get("state").getAsInt();
        boolean closed = state == 1 || state == 9;
        String stateType = String.valueOf(c.param("stateType")), time = r.get("happenTimeStr").getAsString();
        String from = c.param("happenTimeStr"), to = c.param("happenTimeStrEnd"), search = c.param("search");
        return r.get("policeId").getAsLong() == c.user.get("id").getAsLong()
            && !("0".equals(stateType) && closed || "1".equals(stateType) && !closed || "2".equals(stateType) && state != 3)
            && (from == null || time.compareTo(from) >= 0) && (to == null || time.compareTo(to) <= 0)
            && has(r, c.param("address"), "address") && hasParty(r, c.param("name"), "name")
            && (search == null || has(r, search, "address") || hasParty(r, search, "carNo", "name", "phone"));
    }

    private static boolean has(JsonObject o, String text, String... fields) {
        for (String field : fields) {
            if (text == null || o.has(field) && o.get(field).getAsString().toUpperCase().contains(text.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasParty(JsonObject r, String text, String... fields) {
        for (JsonElement party : r.getAsJsonArray("parties")) {
            if (has(party.getAsJsonObject(), text, fields)) {
                return true;
            }
        }
        return text == null;
    }

    /** The accidents (accidentType 1) or fast ones (2) of a plate, licence or the caller's phone. */
    private static List<JsonObject> history(BackendStandIn b, Call c) {
        String queryType = c.need("queryType");
        String value = c.need("1".equals(queryType) ? "carNo" : "3".equals(queryType) ? "callpoliceMan" : "cardNo");
        return matching(b, "2".equals(c.param("accidentType")) ? FAST : ACCIDENTS, r -> "3".equals(queryType)
            ? value.equals(String.valueOf(r.has("callpoliceManPhone") ? r.get("callpoliceManPhone").getAsString() : null))
            : partyIs(r, "1".equals(queryType) ? "carNo" : "idNo", value));
    }

    private static boolean partyIs(JsonObject r, String field, String value) {
        for (JsonElement party : r.getAsJsonArray("parties")) {
            if (party.getAsJsonObject().has(field) && value.equalsIgnoreCase(party.getAsJsonObject().get(field).getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** AccidentHappened: this week's and this year's accidents (state 9: fast ones) of a party's value. */
    private static JsonObject happened(BackendStandIn b, Call c, String field, String value) {
        Calendar week = Calendar.getInstance(), year = Calendar.getInstance();
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        year.set(Calendar.DAY_OF_YEAR, 1);
        for (Calendar day : Arrays.asList(week, year)) {
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
        }
        int inWeek = 0, inYear = 0;
        for (JsonObject r : matching(b, "9".equals(c.param("state")) ? FAST : ACCIDENTS, r -> partyIs(r, field, value))) {
            long time = r.get("happenTime").getAsLong();
            inWeek += time >= week.getTimeInMillis() ? 1 : 0;
            inYear += time >= year.getTimeInMillis() ? 1 : 0;
        }
        JsonObject happened = new JsonObject();
        happened.addProperty("accidentWeek", inWeek);
        happened.addProperty("accidentYear", inYear);
        return happened;
    }

    /** The normal accidents of the month that many months back, open or closed as accidentState asks. */
    private static List<JsonObject> reported(BackendStandIn b, Call c, int monthsBack) {
        boolean closed = "1".equals(c.need("accidentState"));
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -monthsBack);
        return matching(b, ACCIDENTS, r -> {
            Calendar happened = Calendar.getInstance();
            happened.setTimeInMillis(r.get("happenTime").getAsLong());
            int state = r.get("state").getAsInt();
            return (state == 1 || state == 9) == closed && happened.get(Calendar.YEAR) == month.get(Calendar.YEAR)
                && happened.get(Calendar.MONTH) == month.get(Calendar.MONTH);
        });
    }
}
