package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The backend stand-in's routes for duty, sign-in and live location, actions, tasks and contacts. */
final class DutyRoutes {
    private DutyRoutes() {
    }

    static void register(BackendStandIn b) {
        // sign in and out (SignInActivity): G ?address&longitude&latitude, answers the sign's time
        b.signedIn("app/common/sign.json", c -> sign(b, c, 1));
        b.signedIn("app/common/signOut.json", c -> sign(b, c, 2));
        // G app/common/signList.json: SignList {currentTime, list: SigninBean[]}, the officer's signs
        b.signedIn("app/common/signList.json", c -> {
            JsonObject page = b.store.page("signs", mine(c, "policeId"));
            page.addProperty("currentTime", System.currentTimeMillis());
            return page;
        });
        // the duty roster (DutyFragment, DutyDetailActivity): data.json "dutyRoster", each entry the
        // duties of its weekdays (1 Monday .. 7 Sunday), the people by their address-book userId
        b.signedIn("app/workshift/getHolidayDutyByMonth.json", c -> {
            YearMonth month = YearMonth.parse(c.need("dateStr"));
            JsonArray days = new JsonArray();
            for (int d = 1; d <= month.lengthOfMonth(); d++) {
                JsonObject duty = roster(b, month.atDay(d));
                if (duty != null) {
                    JsonObject day = new JsonObject();
                    day.addProperty("dutyDay", d);
                    JsonArray leaders = new JsonArray();
                    duty.getAsJsonArray("leaderList").forEach(leader -> leaders.add(leader.getAsJsonObject().get("realName")));
                    day.add("leaderArr", leaders);
                    days.add(day);
                }
            }
            return days;
        });
        // G ?dateStr=yyyy-MM-dd: DutyDetail {leaderList, policeTeam, helpTeam}; none on a day off
        b.signedIn("app/workshift/getWorkShiftDetailByDay.json", c -> roster(b, LocalDate.parse(c.need("dateStr"))));

        // action management (ManagementActionActivity, its search and detail): data.json "actions"
        b.signedIn("app/actionManage/getActionPageList.json", c -> {
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : b.data.getAsJsonArray("actions")) {
                JsonObject action = e.getAsJsonObject().deepCopy();
                String status = c.param("status"), name = c.param("actionName");
                if ((status == null || action.get("status").getAsString().equals(status))
                        && (name == null || action.get("actionName").getAsString().contains(name))) {
                    action.remove("actionTaskList");
                    found.add(action);
                }
            }
            return c.page(found);
        });
        // G ?id: ManagementDetailAction {action, actionTaskList}
        b.signedIn("app/actionManage/getActionDetail.json", c -> {
            JsonObject action = action(b, c.need("id")), detail = new JsonObject();
            detail.add("actionTaskList", tasks(b, action));
            detail.add("action", action.deepCopy());
            detail.getAsJsonObject("action").remove("actionTaskList");
            return detail;
        });
        // G ?id&status: 1 publishes the action, 2 ends it; the stage keeps who and when
        b.signedIn("app/actionManage/changeActionStatus.json", c -> {
            JsonObject action = action(b, c.need("id"));
            int status = Integer.parseInt(c.need("status"));
            String stage = status == 1 ? "publish" : "end";
            action.addProperty("status", status);
            action.addProperty(stage + "Time", System.currentTimeMillis());
            action.add(stage + "Name", c.user.get("realName"));
            action.add(stage + "Phone", c.user.get("phone"));
            return new JsonPrimitive(status);
        });
        // on-the-spot tasks (ActionFragment) ?start&length[&actionStatus]: the tasks of the
        // published actions that the officer takes part in
        b.signedIn("app/actionManage/getActionTaskList.json", c -> {
            List<JsonObject> found = new ArrayList<>();
            String status = c.param("actionStatus");
            for (JsonElement e : b.data.getAsJsonArray("actions")) {
                JsonObject action = e.getAsJsonObject();
                if (action.get("status").getAsInt() != 0 && (status == null || action.get("status").getAsString().equals(status))) {
                    for (JsonElement task : tasks(b, action)) {
                        if (takesPart(task, c.user.get("id"))) {
                            found.add(task.getAsJsonObject());
                        }
                    }
                }
            }
            return c.page(found);
        });

        // the address book (ContactsFragment, task/ContactsActivity): data.json "contacts"
        b.signedIn("app/addressBook/getList.json", c -> {
            List<JsonObject> contacts = new ArrayList<>();
            b.data.getAsJsonArray("contacts").forEach(e -> contacts.add(e.getAsJsonObject()));
            return c.page(contacts);
        });

        // traffic tasks "tasks" (TaskToMeList; userId the officer who has it to do, policeId the one
        // who sent it) and their replies "taskReplies"; data.json "adviceTasks" come from elsewhere
        for (JsonElement e : b.data.getAsJsonArray("adviceTasks")) {
            JsonObject task = e.getAsJsonObject().deepCopy();
            JsonArray pictures = new JsonArray();
            if (task.has("pictures")) {
                task.getAsJsonArray("pictures").forEach(name -> pictures.add(b.keep(name.getAsString(), jpeg())));
                task.add("pictureList", pictures);
            }
            if (task.has("voice")) {
                task.addProperty("voiceSource", b.keep(task.get("voice").getAsString(), "#!AMR\n".getBytes()));
            }
            b.store.add("tasks", addressed(b, task));
        }
        // P form {content, userId, sendNotice}: a police task (type 1) to that officer
        b.signedIn("app/adviceTask/saveTask.json", c -> {
            JsonObject task = c.fields();
            task.addProperty("type", 1);
            task.add("policeId", c.user.get("id"));
            return b.store.add("tasks", addressed(b, task)).get("id");
        });
        b.signedIn("app/adviceTask/taskList.json", c -> b.store.page("tasks", mine(c, "userId")));
        b.signedIn("app/adviceTask/selftaskList.json", c -> b.store.page("tasks", mine(c, "policeId")));
        // G ?id: TaskDetail {taskDetail, pictureList, voiceSource, taskReplyList (oldest first)}
        b.signedIn("app/adviceTask/taskDetail.json", c -> {
            JsonObject task = b.store.find("tasks", Long.parseLong(c.need("id"))), detail = new JsonObject();
            detail.add("taskDetail", task);
            detail.add("pictureList", task.get("pictureList"));
            detail.add("voiceSource", task.get("voiceSource"));
            List<JsonObject> all = b.store.all("taskReplies");
            Collections.reverse(all);
            JsonArray replies = new JsonArray();
            for (JsonObject reply : all) {
                if (reply.get("taskId").getAsString().equals(task.get("id").getAsString())) {
                    replies.add(reply);
                }
            }
            detail.add("taskReplyList", replies);
            return detail;
        });
        // P form {replyContent, replyType, taskId, [replyStatus | receiveUserId, sendNotice]}: replyType 0
        // forwards the task to another officer; else it is handled (replyStatus 3 passed, 2 rejected)
        b.signedIn("app/adviceTask/replyTask.json", c -> {
            JsonObject task = b.store.find("tasks", Long.parseLong(c.need("taskId"))), reply = c.fields();
            reply.add("policeId", c.user.get("id"));
            reply.add("sendUser", c.user.get("realName"));
            if ("0".equals(c.need("replyType"))) {
                task.addProperty("userId", Long.parseLong(c.need("receiveUserId")));
                addressed(b, task);
                reply.addProperty("replyStatus", 1);
            } else {
                task.addProperty("status", "7");
                reply.addProperty("replyStatus", Integer.parseInt(c.params.getOrDefault("replyStatus", "4")));
            }
            task.addProperty("replyCount", task.get("replyCount").getAsInt() + 1);
            return b.store.add("taskReplies", reply).get("id");
        });
    }

    /** A task with the names of the officer who has it to do and of its sender, waiting ("0"). */
    private static JsonObject addressed(BackendStandIn b, JsonObject task) {
        task.add("userPolice", contact(b, task.get("userId").getAsLong()).get("realName"));
        if (task.has("policeId")) {
            JsonObject sender = contact(b, task.get("policeId").getAsLong());
            task.add("createPolice", sender.get("realName"));
            task.add("createPhone", sender.get("telNum"));
        }
        if (!task.has("status")) {
            task.addProperty("status", "0");
            task.addProperty("replyCount", 0);
        }
        return task;
    }

    /** A small JPEG photo, for the pictures that reference tasks carry. */
    private static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject action(BackendStandIn b, String id) {
        for (JsonElement e : b.data.getAsJsonArray("actions")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "行动不存在");
    }

    /** An action's tasks (ActionTaskList) with its status, their people made {userId, userName, userPhone}. */
    private static JsonArray tasks(BackendStandIn b, JsonObject action) {
        JsonArray tasks = new JsonArray();
        for (JsonElement e : action.getAsJsonArray("actionTaskList")) {
            JsonObject task = e.getAsJsonObject().deepCopy();
            task.add("actionStatus", action.get("status"));
            for (JsonElement show : task.getAsJsonArray("taskShowList")) {
                JsonArray people = new JsonArray();
                if (show.getAsJsonObject().has("peopleArr")) {
                    for (JsonElement id : show.getAsJsonObject().getAsJsonArray("peopleArr")) {
                        JsonObject person = contact(b, id.getAsLong()), arr = new JsonObject();
                        arr.add("userId", person.get("userId"));
                        arr.add("userName", person.get("realName"));
                        arr.add("userPhone", person.get("telNum"));
                        people.add(arr);
                    }
                    show.getAsJsonObject().add("peopleArr", people);
                }
            }
            tasks.add(task);
        }
        return tasks;
    }

    private static boolean takesPart(JsonElement task, JsonElement userId) {
        for (JsonElement show : task.getAsJsonObject().getAsJsonArray("taskShowList")) {
            for (JsonElement person : show.getAsJsonObject().has("peopleArr")
                    ? show.getAsJsonObject().getAsJsonArray("peopleArr") : new JsonArray()) {
                if (person.getAsJsonObject().get("userId").equals(userId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonObject roster(BackendStandIn b, LocalDate date) {
        for (JsonElement e : b.data.getAsJsonArray("dutyRoster")) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.getAsJsonArray("weekdays").contains(new JsonPrimitive(date.getDayOfWeek().getValue()))) {
                JsonObject detail = new JsonObject();
                JsonArray leaders = new JsonArray();
                for (JsonElement leader : entry.getAsJsonArray("leaderList")) {
                    JsonObject duty = contact(b, leader.getAsJsonObject().get("userId").getAsLong());
                    duty.add("name", leader.getAsJsonObject().get("name"));
                    leaders.add(duty);
                }
                detail.add("leaderList", leaders);
                detail.add("policeTeam", teams(b, entry.getAsJsonArray("policeTeam"), "policeList"));
                detail.add("helpTeam", teams(b, entry.getAsJsonArray("helpTeam"), "helpList"));
                return detail;
            }
        }
        return null;
    }

    /** Duty groups {name, list of people}, the people's ids made address-book entries. */
    private static JsonArray teams(BackendStandIn b, JsonArray groups, String list) {
        JsonArray teams = new JsonArray();
        for (JsonElement e : groups) {
            JsonObject team = e.getAsJsonObject().deepCopy();
            JsonArray people = new JsonArray();
            team.getAsJsonArray(list).forEach(id -> people.add(contact(b, id.getAsLong())));
            team.add(list, people);
            teams.add(team);
        }
        return teams;
    }

    /** The address-book entry (data.json "contacts") of a user: Contacts {userId, realName, telNum, deptName}. */
    private static JsonObject contact(BackendStandIn b, long userId) {
        for (JsonElement e : b.data.getAsJsonArray("contacts")) {
            if (e.getAsJsonObject().get("userId").getAsLong() == userId) {
                return e.getAsJsonObject().deepCopy();
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "人员不存在");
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

    /** The app's filters and the signed-in officer as the record's policeId (or the given field). */
    private static Map<String, String> mine(BackendStandIn.Call c, String field) {
        Map<String, String> filters = new HashMap<>(c.params);
        filters.put(field, c.user.get("id").getAsString());
        return filters;
    }
}
