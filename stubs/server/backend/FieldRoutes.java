package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The backend stand-in's routes for special vehicles, car yard, smart-parking forensics, exposure, couriers and patrols (jobs.md M16-M21). */
final class FieldRoutes {
    private FieldRoutes() {
    }

    static void register(BackendStandIn b) {
        specialVehicles(b);
        carYard(b);
    }

    /**
     * M16: teams and their vehicles are one collection "groups" (a vehicle's parentId is its team's
     * id, a team's is 0), seeded from data.json "specialVehicleTeams"; each team's recognition
     * records ("specialVehicleRecords") carry its groupId and groupName.
     */
    private static void specialVehicles(BackendStandIn b) {
        BackendStandIn.Store store = b.store;
        for (JsonElement e : b.data.getAsJsonArray("specialVehicleTeams")) {
            JsonObject team = store.add("groups", group(e.getAsJsonObject().get("name").getAsString(), 0));
            for (JsonElement v : e.getAsJsonObject().getAsJsonArray("vehicles")) {
                JsonObject vehicle = group(v.getAsJsonObject().get("name").getAsString(), team.get("id").getAsLong());
                vehicle.add("remark", v.getAsJsonObject().get("remark"));
                store.add("groups", vehicle);
            }
            for (JsonElement r : e.getAsJsonObject().getAsJsonArray("records")) {
                JsonObject record = r.getAsJsonObject().deepCopy();
                record.add("groupId", team.get("id"));
                record.add("groupName", team.get("name"));
                store.add("specialVehicleRecords", record);
            }
        }
        // G getGroupList.json?start&length[&parentId]: the teams, or the vehicles of team parentId
        b.signedIn("app/group/getGroupList.json", c -> {
            c.params.putIfAbsent("parentId", "0");
            return store.page("groups", c.params);
        });
        // G getRecordList.json?start&length[&groupId][&carno]
        b.signedIn("app/group/getRecordList.json", c -> store.page("specialVehicleRecords", c.params));
        // G saveGroup.json?name[&groupId][&parentId][&remark]: a new team or vehicle, or renames groupId
        b.signedIn("app/group/saveGroup.json", c -> {
            String name = c.need("name");
            if (c.param("groupId") == null) {
                JsonObject group = group(name, Long.parseLong(c.params.getOrDefault("parentId", "0")));
                group.addProperty("remark", c.param("remark"));
                group.addProperty("policeId", c.user.get("id").getAsLong());
                return store.add("groups", group);
            }
            JsonObject group = store.find("groups", Long.parseLong(c.param("groupId")));
            group.addProperty("name", name);
            if (c.params.containsKey("remark")) {
                group.addProperty("remark", c.param("remark"));
            }
            return group;
        });
        // G delete.json?groupId
        b.signedIn("app/group/delete.json", c -> {
            store.remove("groups", Long.parseLong(c.need("groupId")));
            return null;
        });
        // G setNoticeGroup.json?start&length&groupId&userId: the teams, flag 0 for those that team
        // groupId notifies, else 1
        b.signedIn("app/group/setNoticeGroup.json", c -> {
            String chosen = ids(store.find("groups", Long.parseLong(c.need("groupId"))));
            Map<String, String> filters = new HashMap<>(c.params);
            filters.put("parentId", "0");
            JsonObject page = store.page("groups", filters);
            for (JsonElement e : page.getAsJsonArray("list")) {
                JsonObject team = e.getAsJsonObject();
                team.addProperty("flag", chosen.contains("," + team.get("id").getAsString() + ",") ? 0 : 1);
            }
            return page;
        });
        // G saveNoticeGroup.json?groupId&ids: the teams that team groupId notifies
        b.signedIn("app/group/saveNoticeGroup.json", c -> {
            JsonObject team = store.find("groups", Long.parseLong(c.need("groupId")));
            team.addProperty("noticeIds", c.need("ids"));
            return team;
        });
    }

    /**
     * M17: impounded cars "carYards" (collectId = the record's id), their photos "carYardImages";
     * pickers from data.json "carYard" and "carTypes", officers from its users.
     */
    private static void carYard(BackendStandIn b) {
        BackendStandIn.Store store = b.store;
        JsonObject yard = b.data.getAsJsonObject("carYard");
        b.signedIn("app/carYardCollect/syleTo.json", c -> yard.get("illegalTypes"));
        b.signedIn("app/carYardCollect/colorList.json", c -> yard.get("colors"));
        b.signedIn("app/carYardCollect/carTypeList.json", c -> b.data.get("carTypes"));
        // G queryPoliceList.json?realName: CarParkingPoliceInfo of the officers whose name has it
        b.signedIn("app/carYardCollect/queryPoliceList.json", c -> {
            JsonArray police = new JsonArray();
            for (JsonElement e : b.users()) {
                JsonObject user = e.getAsJsonObject();
                if (user.get("realName").getAsString().contains(c.params.getOrDefault("realName", ""))) {
                    police.add(officer(user));
                }
            }
            return police;
        });
        // P saveImage.json mp {files, oldImgIds}: ImgUpload of the earlier photos and the new ones
        b.signedIn("app/carYardCollect/saveImage.json", c -> {
            JsonArray images = new JsonArray();
            for (String id : c.params.getOrDefault("oldImgIds", "").split(",")) {
                if (!id.isEmpty()) {
                    images.add(store.find("carYardImages", Long.parseLong(id)));
                }
            }
            for (String url : c.files.getOrDefault("files", new ArrayList<>())) {
                JsonObject image = new JsonObject();
                image.addProperty("imgUrl", url);
                image.addProperty("policeId", c.user.get("id").getAsLong());
                store.add("carYardImages", image).add("imgId", image.get("id"));
                images.add(image);
            }
            return images;
        });
        // P saveCollect.json form: a car put in the yard by the signed-in officer, detained by policeId
        b.signedIn("app/carYardCollect/saveCollect.json", c -> {
            c.need("mandatoryNo");
            JsonObject car = c.fields();
            JsonObject officer = officer(userById(b, Long.parseLong(c.need("policeId"))));
            car.add("realName", officer.get("realName"));
            car.add("departmentName", officer.get("departmentName"));
            car.addProperty("carTypeName", name(b.data.getAsJsonArray("carTypes"), c.param("carType")));
            car.addProperty("illegalName", name(yard.getAsJsonArray("illegalTypes"), c.param("illegalType")));
            car.add("yardName", yard.get("yardName"));
            car.addProperty("detainDateStr", now());
            car.add("detainRealName", c.user.get("realName"));
            car.addProperty("status", 0);
            store.add("carYards", car).add("collectId", car.get("id"));
            return car;
        });
        // G carYardCollectList.json?start&length[&searchWord&type]: type 0 plate, 1 mandatory no., 2 chassis no.
        b.signedIn("app/carYardCollect/carYardCollectList.json", c -> {
            Map<String, String> filters = new HashMap<>(c.params);
            if (c.param("searchWord") != null) {
                filters.put(new String[] {"carNo", "mandatoryNo", "chassisNo"}[Integer.parseInt(c.need("type"))],
                        c.param("searchWord"));
            }
            return store.page("carYards", filters);
        });
        // G detainDetail.json?collectId: CarParkingDetailInfo {pictureList, carYardCollect, operation}
        b.signedIn("app/carYardCollect/detainDetail.json", c -> {
            JsonObject car = store.find("carYards", Long.parseLong(c.need("collectId")));
            JsonArray pictures = new JsonArray();
            for (String id : car.has("imgIds") ? car.get("imgIds").getAsString().split(",") : new String[0]) {
                pictures.add(store.find("carYardImages", Long.parseLong(id)));
            }
            JsonObject detail = new JsonObject();
            detail.add("pictureList", pictures);
            detail.add("carYardCollect", car);
            detail.add("operation", car);
            return detail;
        });
        // G updateRelease.json?collectId: the car leaves the yard
        b.signedIn("app/carYardCollect/updateRelease.json", c -> {
            JsonObject car = store.find("carYards", Long.parseLong(c.need("collectId")));
            car.addProperty("status", 1);
            car.addProperty("releaseDateStr", now());
            car.add("releaseRealName", c.user.get("realName"));
            return car;
        });
    }

    private static JsonObject officer(JsonObject user) {
        JsonObject officer = new JsonObject();
        officer.add("realName", user.get("realName"));
        officer.add("policeId", user.get("id"));
        officer.add("departmentName", user.get("departmentName"));
        officer.add("departmentId", user.get("departmentId"));
        officer.add("telNum", user.get("phone"));
        return officer;
    }

    static JsonObject userById(BackendStandIn b, long id) {
        for (JsonElement e : b.users()) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) {
                return e.getAsJsonObject();
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "警员不存在");
    }

    /** The name of the entry {id, name} of list with this id, or null. */
    static String name(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject().get("name").getAsString();
            }
        }
        return null;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JsonObject group(String name, long parentId) {
        JsonObject group = new JsonObject();
        group.addProperty("name", name);
        group.addProperty("parentId", parentId);
        return group;
    }

    /** A team's notice ids as ",1,2,", for whole-id matching. */
    private static String ids(JsonObject team) {
        return "," + (team.has("noticeIds") ? team.get("noticeIds").getAsString() : "") + ",";
    }
}
