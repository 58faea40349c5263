package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/** The backend stand-in's routes for special vehicles, car yard, smart-parking forensics, exposure, couriers and patrols (jobs.md M16-M21). */
final class FieldRoutes {
    private FieldRoutes() {
    }

    static void register(BackendStandIn b) {
        specialVehicles(b);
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
