package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The backend stand-in's routes for video, joint law enforcement, the police command map and key vehicles. */
final class EnforcementRoutes {
    private EnforcementRoutes() {
    }

    static void register(BackendStandIn b) {
        videos(b);
        jointLaw(b);
        commandMap(b);
        keyVehicles(b);
        truckReports(b);
    }

    /** Video collection (VideoRecordActivity, VideoListActivity, VideoListSearchActivity). */
    private static void videos(BackendStandIn b) {
        b.signedIn("app/videoColect/save.json", c -> {
            JsonObject video = mine(c, c.fields());
            video.add("previewUrl", video.remove("preview"));
            video.add("path", video.remove("file"));
            b.store.add("videos", video);
            video.addProperty("collectTime", video.get("createTime").getAsString());
            return new JsonPrimitive(video.get("id").getAsString());
        });
        // G ?start&length&search: the officer's videos whose address or memo holds the search text
        b.signedIn("app/videoColect/listPaging.json", c -> page(c, b.store.all("videos"), v -> own(c, v)
                && (c.param("search") == null || has(v, "address", c.param("search")) || has(v, "memo", c.param("search")))));
    }

    /** Joint law enforcement (LawActivity with PhotoAddActivity, VideoAddActivity, IllegalRulesActivity). */
    private static void jointLaw(BackendStandIn b) {
        b.signedIn("app/jointLaw/getIllegalCodeList.json", c -> b.data.get("illegalRules"));
        // P mp {oldImgIds, files...}: the new photos replace the earlier ones; answers ImgUpload[] {imgId, imgUrl}
        b.signedIn("app/jointLaw/imgUpload.json", c -> {
            for (String old : c.param("oldImgIds") == null ? new String[0] : c.param("oldImgIds").split(",")) {
                b.store.remove("lawImages", Long.parseLong(old));
            }
            JsonArray images = new JsonArray();
            for (String url : c.files.getOrDefault("files", new ArrayList<>())) {
                JsonObject image = b.store.add("lawImages", mine(c, new JsonObject()));
                image.addProperty("imgUrl", url);
                image.addProperty("imgId", image.get("id").getAsString());
                images.add(image);
            }
            return images;
        });
        // P mp {oldVideoId, file}: answers VideoUpload {videoId, videoUrl}
        b.signedIn("app/jointLaw/videoUpload.json", c -> {
            if (c.param("oldVideoId") != null) {
                b.store.remove("lawVideos", Long.parseLong(c.param("oldVideoId")));
            }
            JsonObject video = b.store.add("lawVideos", mine(c, new JsonObject()));
            video.addProperty("videoUrl", c.files.containsKey("file") ? c.files.get("file").get(0) : null);
            video.addProperty("videoId", video.get("id").getAsString());
            return video;
        });
        // P mp: the case; its text parts come as JSON strings (the app's Gson converter writes them)
        b.signedIn("app/jointLaw/save.json", c -> {
            JsonObject law = new JsonObject();
            c.params.forEach((name, value) -> law.add(name, JsonParser.parseString(value)));
            return new JsonPrimitive(b.store.add("jointLaws", mine(c, law)).get("id").getAsString());
        });
    }

    /** The police command map (PoliceDistributionActivity, CommandActivity and their screens). */
    private static void commandMap(BackendStandIn b) {
        // G: CommandPolice {userGpsList, totalList [{online, offline}]}: data.json's officers on duty at their positions
        b.signedIn("app/location/getLocationList.json", c -> {
            JsonObject police = new JsonObject();
            police.add("userGpsList", b.data.get("onDuty"));
            JsonObject total = new JsonObject();
            int online = 0;
            for (JsonElement officer : b.data.getAsJsonArray("onDuty")) {
                online += officer.getAsJsonObject().get("isline").getAsBoolean() ? 1 : 0;
            }
            total.addProperty("online", online);
            total.addProperty("offline", b.data.getAsJsonArray("onDuty").size() - online);
            police.add("totalList", new JsonArray());
            police.getAsJsonArray("totalList").add(total);
            return police;
        });
        // G ?lng&lat&range (km): CommandPolice {userGpsList}, the officers on duty within the range
        b.signedIn("app/location/getList.json", c -> {
            JsonObject police = new JsonObject();
            police.add("userGpsList", near(b.data.getAsJsonArray("onDuty"), c, e -> true));
            return police;
        });
        b.signedIn("app/common/getGroupList.json", c -> b.data.get("commandGroups"));
        // G ?carType[&lng&lat&range (km)]: VehicleGps {vehicleGpsList}, data.json's vehicles of that type (within range)
        b.signedIn("app/vehicle/getVehicleRangeLocation.json", c -> {
            JsonObject gps = new JsonObject();
            gps.add("vehicleGpsList", near(b.data.getAsJsonArray("vehicles"), c,
                    car -> car.get("carType").getAsString().equals(c.need("carType"))));
            return gps;
        });
        // P form {keywords, type}: CommandPolice {resultList}, the officers (type 1) or police vehicles (type 2)
        // whose name, phone or plate holds the keywords
        b.signedIn("app/location/search.json", c -> {
            JsonArray found = new JsonArray();
            boolean cars = "2".equals(c.need("type"));
            for (JsonElement e : b.data.getAsJsonArray(cars ? "vehicles" : "onDuty")) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                if (cars && item.get("carType").getAsInt() == 1 && has(item, "plateNo", c.need("keywords"))) {
                    item.add("userName", item.get("plateNo"));
                    item.addProperty("type", 2);
                    found.add(item);
                } else if (!cars && (has(item, "userName", c.need("keywords")) || has(item, "telNum", c.need("keywords")))) {
                    item.addProperty("type", 1);
                    found.add(item);
                }
            }
            JsonObject police = new JsonObject();
            police.add("resultList", found);
            return police;
        });
        // G ?idArr&msgType&message: the notice goes to each officer named, as a message of that type
        b.signedIn("identify/notice.json", c -> {
            for (String id : c.need("idArr").split(",")) {
                JsonObject message = new JsonObject();
                message.addProperty("policeId", Long.parseLong(id));
                message.addProperty("senderId", c.user.get("id").getAsLong());
                message.addProperty("type", Integer.parseInt(c.need("msgType")));
                message.addProperty("title", "指挥通知");
                message.addProperty("content", c.need("message"));
                message.addProperty("flag", 0);
                message.addProperty("state", 0);
                b.store.add("messages", message);
            }
            return new JsonPrimitive("");
        });
    }

    /** The items that match and lie within the call's range (km) of its lng/lat, when it gives a range. */
    private static JsonArray near(JsonArray items, BackendStandIn.Call c, Predicate<JsonObject> match) {
        JsonArray list = new JsonArray();
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            if (match.test(item) && (c.param("range") == null || metres(item, Double.parseDouble(c.need("lat")),
                    Double.parseDouble(c.need("lng"))) <= 1000 * Double.parseDouble(c.param("range")))) {
                list.add(item);
            }
        }
        return list;
    }

    /** The distance in metres between a record's latitude/longitude and a point. */
    private static double metres(JsonObject record, double lat, double lng) {
        double dLat = Math.toRadians(record.get("latitude").getAsDouble() - lat);
        double dLng = Math.toRadians(record.get("longitude").getAsDouble() - lng);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(record.get("latitude").getAsDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Key vehicles (KeyVehicleActivity and the screens it leads to). */
    private static void keyVehicles(BackendStandIn b) {
        // G ?content&searchType: KeyVehicleResult {vehicleList}, key vehicles whose plate (1) or own number (2) holds it
        b.signedIn("app/vehicle/getVehicleList.json", c -> {
            JsonArray list = new JsonArray();
            String field = "2".equals(c.need("searchType")) ? "selfNo" : "plateNo";
            for (JsonElement e : b.data.getAsJsonArray("vehicles")) {
                if (e.getAsJsonObject().get("carType").getAsInt() == 2 && has(e.getAsJsonObject(), field, c.param("content") == null ? "" : c.param("content"))) {
                    list.add(e);
                }
            }
            JsonObject result = new JsonObject();
            result.add("vehicleList", list);
            return result;
        });
        // KeyCarInfo of the key vehicle with that QR code or plate
        b.signedIn("app/vehicle/getDetailInfo.json", c -> keyCar(b, "qrCode", c.need("qrCode")).get("detail"));
        b.signedIn("app/vehicle/getDetailInfoByPlateNo.json", c -> keyCar(b, "plateNo", c.need("plateNo")).get("detail"));
        // KeyVehicle {vehicleId, plateNo, latitude, longitude}
        b.signedIn("app/vehicle/getVehicleLocationByPlateNo.json", c -> keyCar(b, "plateNo", c.need("plateNo")));
        // P form vehicelId (sic): List of TrafficInfo, the vehicle's approved routes
        b.signedIn("app/vehicle/getRouteApproval.json", c -> keyCar(b, "vehicleId", c.need("vehicelId")).get("routes"));
        // P ?vehicleId: AlarmRecordAllBean, the latest alarm of each kind
        b.signedIn("app/vehicle/getVehicleAlarmRecordByVehicleId.json", c -> keyCar(b, "vehicleId", c.need("vehicleId")).get("alarms"));
        // P ?vehicleId&alarmType&start&length: HttpList of IntervalSpeedInfo, the vehicle's speed alarms of that type
        b.signedIn("app/vehicle/getVehicleSpeedAlarmListPage.json", c -> {
            List<JsonObject> alarms = new ArrayList<>();
            keyCar(b, "vehicleId", c.need("vehicleId")).getAsJsonArray("speedAlarms").forEach(a -> alarms.add(a.getAsJsonObject()));
            return page(c, alarms, a -> a.get("alarmType").getAsString().equals(c.need("alarmType")));
        });
        // P ?plateNo&startTime&endTime (yyyy-MM-dd HH:mm:ss): AlarmImageBean {imageList}, the fatigue pictures taken then
        b.signedIn("app/vehicle/getFatigueAlarmImageList.json", c -> {
            JsonArray images = new JsonArray();
            try {
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long from = format.parse(c.need("startTime")).getTime();
                long to = format.parse(c.need("endTime")).getTime();
                for (JsonElement image : keyCar(b, "plateNo", c.need("plateNo")).getAsJsonArray("fatigueImages")) {
                    long taken = image.getAsJsonObject().get("createDate").getAsLong();
                    if (taken >= from && taken <= to) {
                        images.add(image);
                    }
                }
            } catch (java.text.ParseException e) {
                throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "时间格式错误");
            }
            JsonObject result = new JsonObject();
            result.add("imageList", images);
            return result;
        });
        // P mp {vehicleId, carriageOutsideH[, oldImgId], imgFile}: the vehicle's cargo box and its photo (resType 40),
        // which replaces the old one; answers the KeyCarImg (addresses under the service, as the app prefixes them)
        b.signedIn("app/vehicle/updateVehicleReportInfo.json", c -> {
            JsonObject car = keyCar(b, "vehicleId", c.need("vehicleId")).getAsJsonObject("detail");
            car.getAsJsonObject("vehicle").addProperty("carriageOutsideH", c.need("carriageOutsideH"));
            JsonArray images = car.getAsJsonArray("vehicleImgList");
            for (int i = images.size() - 1; i >= 0; i--) {
                if (images.get(i).getAsJsonObject().get("id").getAsString().equals(c.param("oldImgId"))) {
                    images.remove(i);
                }
            }
            if (!c.files.containsKey("imgFile")) {
                return null;
            }
            String url = c.files.get("imgFile").get(0);
            String path = url.substring(url.indexOf("/files/") + 1);
            JsonObject image = new JsonObject();
            image.addProperty("id", c.need("vehicleId") + "-" + url.hashCode());
            image.addProperty("mediaUrl", url);
            image.addProperty("mediaThumbUrl", path);
            image.addProperty("mediaThumbWaterUrl", path);
            image.addProperty("resType", "40");
            images.add(image);
            return image;
        });
    }

    /** Truck violation reports (ReportTruckActivity, the detail's reports, ReportedDetailsActivity). */
    private static void truckReports(BackendStandIn b) {
        b.signedIn("app/illegalController/getCodeType.json", c -> b.data.get("truckIllegalTypes"));
        // P mp {plateNo, driver, idCardNum, position, illegalType, roadId[, road, remark], files...}
        b.signedIn("app/illegalController/saveIllegalEntry.json", c -> {
            JsonObject report = mine(c, c.fields());
            report.remove("files");
            if (report.get("road") == null) { // a road of the list, sent by its id
                for (JsonElement road : b.data.getAsJsonArray("roads")) {
                    if (road.getAsJsonObject().get("id").getAsString().equals(c.need("roadId"))) {
                        report.add("road", road.getAsJsonObject().get("name"));
                    }
                }
            }
            JsonArray images = new JsonArray();
            for (String url : c.files.getOrDefault("files", new ArrayList<>())) {
                JsonObject image = new JsonObject();
                image.addProperty("mediaUrl", url);
                images.add(image);
            }
            report.add("imgList", images);
            report.addProperty("creatorName", c.user.get("realName").getAsString());
            b.store.add("truckReports", report);
            report.add("entryDate", report.get("createTime"));
            report.addProperty("Id", report.get("id").getAsString());
            return new JsonPrimitive(report.get("Id").getAsString());
        });
        // G ?carId&plateNo&start&length: HttpList of ReportRecord, the vehicle's reports
        b.signedIn("app/illegalController/getIllegalEntry.json", c -> page(c, b.store.all("truckReports"),
                r -> r.get("plateNo").getAsString().equals(c.need("plateNo"))));
        b.signedIn("app/illegalController/getDetail.json", c -> b.store.find("truckReports", Long.parseLong(c.need("id"))));
    }

    /** The key vehicle of data.json whose field has that value; else refused as the server does. */
    private static JsonObject keyCar(BackendStandIn b, String field, String value) {
        for (JsonElement e : b.data.getAsJsonArray("vehicles")) {
            JsonObject car = e.getAsJsonObject();
            if (car.get("carType").getAsInt() == 2 && car.has(field) && car.get(field).getAsString().equals(value)) {
                return car;
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "未查询到该车辆信息");
    }

    /** The record, marked as posted by the signed-in officer. */
    private static JsonObject mine(BackendStandIn.Call c, JsonObject record) {
        record.addProperty("policeId", c.user.get("id").getAsString());
        return record;
    }

    private static boolean own(BackendStandIn.Call c, JsonObject record) {
        return c.user.get("id").getAsString().equals(record.get("policeId").getAsString());
    }

    private static boolean has(JsonObject record, String field, String text) {
        return record.has(field) && !record.get(field).isJsonNull() && record.get(field).getAsString().contains(text);
    }

    /** HttpList {total, list} of the matching records, paged by the call's start (offset) and length. */
    private static JsonObject page(BackendStandIn.Call c, List<JsonObject> records, Predicate<JsonObject> match) {
        records.removeIf(match.negate());
        return c.page(records);
    }
}
