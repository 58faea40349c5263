/*
 * Registers the routes of these screens on the given backend, each a lambda that turns a call into
 * a JSON answer. Picker, camera, department and place answers come from the fixed data.json tree.
 * Queue entries, shared files and sign records live in the backend's store and change with each
 * save or delete. The camera photos are drawn and kept once, at registration, so every
 * picList.json call returns the same addresses. Recognition answers only with JSON carried in the
 * uploaded picture, taken from a JPEG comment segment or else from a QR code.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;

/**
 * The backend stand-in's routes for electronic police, queue, data sharing, service analysis and the
 * shared capture tools.
 */
final class ToolRoutes {
    private ToolRoutes() {
    }

    static void register(BackendStandIn b) {
        // recognition (ScanActivity and the collection screens; appCommon/identify on the parking server)
        b.signedIn("app/common/identify.json", ToolRoutes::identify);
        b.parking("appCommon/identify", c -> FieldRoutes.firstPark(b, identify(c)));
        // pickers: road sections (SecondRoadDialog, from each collection screen) and car types
        b.signedIn("app/common/getRoad.json", c -> b.data.get("roads"));
        b.signedIn("app/illegalPark/carTypeList.json", c -> b.data.get("carTypes"));
        // electronic police (EPoliceActivity): camera types, the cameras of a type, a camera's photos
        b.signedIn("app/trafficManage/elecTypeList.json", c -> b.data.get("epoliceTypes"));
        b.signedIn("app/trafficManage/cameraPoliceList.json", c -> cameras(b, c.param("cameraType")));
        Map<String, JsonArray> pictures = cameraPictures(b);
        b.signedIn("app/trafficManage/picList.json", c -> pictures.get(c.need("id")));
        dataSharing(b);
        // AMap's web service (restapi.amap.com), asked by the AMap search stand-in (stubs/src): the
        // places of data.json
        b.open("v3/place/around", c -> {
            JsonArray found = new JsonArray();
            for (JsonObject place : nearest(b, c.need("location"), Double.parseDouble(c.need("radius")))) {
                // Unlike AMap, which accepts several type codes joined by "|", a types value here
                // must equal a place's whole type string. The answer lists data.json's own place
                // objects, and only those within the radius.
                if ((c.param("types") == null || place.get("type").getAsString().equals(c.param("types")))
                        && (c.param("keywords") == null || place.get("name").getAsString().contains(c.param("keywords")))) {
                    found.add(place);
                }
            }
            return found;
        });
        b.open("v3/geocode/regeo", c -> {
            List<JsonObject> near = nearest(b, c.need("location"), Double.parseDouble(c.need("radius")));
            // AMap answers any point with an address, but here only data.json's places are known,
            // so a point with none within the radius is refused rather than answered.
            if (near.isEmpty()) {
                throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "无地址");
            }
            JsonObject address = new JsonObject();
            address.add("formatted_address", near.get(0).get("address"));
            return address;
        });
        b.open("v3/assistant/inputtips", c -> {
            JsonArray tips = new JsonArray();
            for (JsonElement place : b.data.getAsJsonArray("places")) {
                if (place.getAsJsonObject().get("name").getAsString().contains(c.need("keywords"))
                        && (!"true".equals(c.param("citylimit")) || c.param("city") == null
                        || place.getAsJsonObject().get("address").getAsString().contains(c.param("city")))) {
                    tips.add(place);
                }
            }
            return tips;
        });
        // sign-in statistics (AnalysisActivity): departments and groups from data.json, counted from
        // the sign records that the sign-in screen stores ("signs")
        b.signedIn("app/common/getDepartment.json", c -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : b.data.getAsJsonArray("departments")) {
                if (e.getAsJsonObject().get("orgCode").equals(c.user.get("orgCode"))) {
                    list.add(e);
                }
            }
            return list;
        });
        b.signedIn("app/common/getGroupByDepartmentId.json", c -> {
            for (JsonElement e : b.data.getAsJsonArray("departments")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(c.need("departmentId"))) {
                    return e.getAsJsonObject().get("groups");
                }
            }
            return new JsonArray();
        });
        b.signedIn("app/location/policeAnalyzeList.json", c -> analysis(b, c));
        b.signedIn("app/common/getUserSignList.json", c -> {
            JsonArray list = new JsonArray();
            for (JsonObject sign : signs(b, c.need("userId"), c.need("workDateStr"))) {
                JsonObject row = new JsonObject();
                row.addProperty("workstate", sign.get("type").getAsInt() == 1 ? 1 : 0);
                row.add("address", sign.get("address"));
                row.add("createTime", sign.get("createTime"));
                list.add(row);
            }
            return list;
        });
        // the queue of the officer's organisation (QueueListActivity, QueueAddActivity)
        b.signedIn("app/bookReceive/bookinglist.json", c -> b.store.page("queue", queueFilters(c)));
        b.signedIn("app/bookReceive/saveBookingReceive.json", c -> {
            for (String name : c.need("nameArr").split(",")) {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", name);
                entry.addProperty("content", "请" + name + "到窗口办理");
                entry.add("orgCode", c.user.get("orgCode"));
                entry.add("departmentId", c.user.get("departmentId"));
                entry.add("policeId", c.user.get("id"));
                b.store.add("queue", entry);
            }
            return null;
        });
        b.signedIn("app/bookReceive/delBookReceive.json", c -> {
            long id = Long.parseLong(c.need("id"));
            for (JsonElement e : b.store.page("queue", queueFilters(c)).getAsJsonArray("list")) {
                if (id == 0 || id == e.getAsJsonObject().get("id").getAsLong()) { // 0 clears the queue
                    b.store.remove("queue", e.getAsJsonObject().get("id").getAsLong());
                }
            }
            return null;
        });
    }

    /**
     * Data sharing (FloderDataActivity, FileDataActivity, SearchActivity): folders (type 1, parentId 0)
     * and their files (type 2, parentId = the folder) in one collection, DataSharingInfo records;
     * data.json's sharedFolders are there from the start, their files kept like uploaded ones.
     */
    private static void dataSharing(BackendStandIn b) {
        for (JsonElement e : b.data.getAsJsonArray("sharedFolders")) {
            JsonObject folder = shared(b, null, 1, 0, e.getAsJsonObject().get("name").getAsString());
            folder.add("id", e.getAsJsonObject().get("id"));
            for (JsonElement name : e.getAsJsonObject().getAsJsonArray("files")) {
                String file = name.getAsJsonObject().get("name").getAsString();
                shared(b, null, 2, folder.get("id").getAsLong(), file).addProperty("url",
                        b.keep(file, file.getBytes(StandardCharsets.UTF_8)));
            }
        }
        b.signedIn("app/dataShare/list.json", c -> b.store.page("dataShares", c.params));
        b.signedIn("app/dataShare/folderSaveOrUpdate.json", c -> c.param("id") == null
                ? shared(b, c.user, 1, 0, c.need("name")) : rename(b, c));
        b.signedIn("app/dataShare/fileUpdate.json", c -> rename(b, c));
        b.signedIn("app/dataShare/delete.json", c -> {
            for (String id : c.need("ids").split(",")) {
                b.store.remove("dataShares", Long.parseLong(id));
            }
            return null;
        });
        b.signedIn("app/dataShare/fileUpload.json", c -> {
            JsonObject file = null;
            for (String url : c.files.getOrDefault("files", new ArrayList<>())) {
                List<String> path = HttpUrl.parse(url).pathSegments();
                file = shared(b, c.user, 2, Long.parseLong(c.need("id")), path.get(path.size() - 1));
                file.addProperty("url", url);
            }
            return file;
        });
        b.signedIn("app/dataShare/search.json", c -> {
            JsonArray found = new JsonArray();
            for (JsonObject record : b.store.all("dataShares")) {
                if (record.has("url") && record.get("name").getAsString().contains(c.need("name"))
                        && record.get("dataType").getAsString().equals(c.param("dataType"))) {
                    found.add(record);
                }
            }
            return found;
        });
    }

    /** A new folder or file record, of the user's department (none for data.json's). */
    private static JsonObject shared(BackendStandIn b, JsonObject user, int type, long parentId, String name) {
        JsonObject record = new JsonObject();
        record.addProperty("type", type);
        record.addProperty("parentId", parentId);
        record.addProperty("name", name);
        record.addProperty("dataType", name.matches("(?i).*\\.(jpe?g|png)") ? "IMG" : "OFFICE");
        record.addProperty("departmentName", user == null ? "全局" : user.get("departmentName").getAsString());
        if (user != null) {
            record.add("departmentId", user.get("departmentId"));
            record.add("policeId", user.get("id"));
        }
        return b.store.add("dataShares", record);
    }

    /** G folderSaveOrUpdate.json / fileUpdate.json ?id&name (or &departmentId): the record changed. */
    private static JsonObject rename(BackendStandIn b, BackendStandIn.Call c) {
        JsonObject record = b.store.find("dataShares", Long.parseLong(c.need("id")));
        if (c.param("name") != null) {
            record.addProperty("name", c.param("name"));
        }
        return record;
    }

    /**
     * G policeAnalyzeList.json?parentId (a group)&workDateStr&start&length: HttpList of AnalsisInfo, the
     * group's officers who signed in that day, with their first sign-in time.
     */
    private static JsonObject analysis(BackendStandIn b, BackendStandIn.Call c) {
        String day = c.need("workDateStr");
        JsonArray officers = new JsonArray();
        for (JsonElement department : b.data.getAsJsonArray("departments")) {
            for (JsonElement group : department.getAsJsonObject().getAsJsonArray("groups")) {
                if (!group.getAsJsonObject().get("id").getAsString().equals(c.param("parentId"))) {
                    continue;
                }
                for (JsonElement member : group.getAsJsonObject().getAsJsonArray("members")) {
                    for (JsonObject sign : signs(b, member.getAsString(), day)) {
                        if (sign.get("type").getAsInt() == 1) {
                            JsonObject info = new JsonObject();
                            info.add("realName", sign.get("name"));
                            info.add("userId", member);
                            info.addProperty("workTimeStr", new SimpleDateFormat("yyyy-MM-dd HH:mm")
                                    .format(new Date(sign.get("createTime").getAsLong())));
                            info.addProperty("workDateStr", day);
                            officers.add(info);
                            break;
                        }
                    }
                }
            }
        }
        int start = Math.min(Integer.parseInt(c.need("start")), officers.size());
        int end = Math.min(officers.size(), start + Integer.parseInt(c.need("length")));
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) {
            page.add(officers.get(i));
        }
        JsonObject list = new JsonObject();
        list.addProperty("total", officers.size());
        list.add("list", page);
        return list;
    }

    /** An officer's sign records of a day (yyyy-MM-dd or y-M-d, as the date dialog gives it), oldest first. */
    private static List<JsonObject> signs(BackendStandIn b, String policeId, String day) {
        List<JsonObject> signs = new ArrayList<>();
        for (JsonObject sign : b.store.all("signs")) {
            if (sign.get("policeId").getAsString().equals(policeId) && day.replace("-0", "-").equals(
                    new SimpleDateFormat("yyyy-M-d").format(new Date(sign.get("createTime").getAsLong())))) {
                signs.add(0, sign);
            }
        }
        return signs;
    }

    /** data.json's places within radius metres of "lng,lat", nearest first. */
    private static List<JsonObject> nearest(BackendStandIn b, String location, double radius) {
        double lng = Double.parseDouble(location.split(",")[0]);
        double lat = Double.parseDouble(location.split(",")[1]);
        List<JsonObject> near = new ArrayList<>();
        Map<JsonObject, Double> distance = new HashMap<>();
        for (JsonElement e : b.data.getAsJsonArray("places")) {
            JsonObject place = e.getAsJsonObject();
            double dx = (place.get("lng").getAsDouble() - lng) * 111320 * Math.cos(Math.toRadians(lat));
            double dy = (place.get("lat").getAsDouble() - lat) * 110540;
            distance.put(place, Math.hypot(dx, dy));
            if (distance.get(place) <= radius) {
                near.add(place);
            }
        }
        near.sort(Comparator.comparing(distance::get));
        return near;
    }

    /** The queue's filters: the officer's organisation, the name searched, page (an offset) and rows. */
    private static Map<String, String> queueFilters(BackendStandIn.Call c) {
        Map<String, String> filters = new HashMap<>();
        filters.put("orgCode", c.user.get("orgCode").getAsString());
        if (c.param("name") != null) {
            filters.put("name", c.param("name"));
        }
        if (c.param("page") != null) {
            filters.put("start", c.param("page"));
            filters.put("length", c.param("rows"));
        }
        return filters;
    }

    /** G cameraPoliceList.json?cameraType (a type id, empty for all): EPoliceList[], typed by name. */
    private static JsonArray cameras(BackendStandIn b, String typeId) {
        JsonArray list = new JsonArray();
        for (JsonElement e : b.data.getAsJsonArray("epoliceCameras")) {
            JsonObject camera = e.getAsJsonObject().deepCopy();
            String cameraTypeId = camera.get("typeId").getAsString();
            if (typeId == null || typeId.equals(cameraTypeId)) {
                for (JsonElement type : b.data.getAsJsonArray("epoliceTypes")) {
                    if (type.getAsJsonObject().get("id").getAsString().equals(cameraTypeId)) {
                        camera.add("cameraType", type.getAsJsonObject().get("typeName"));
                    }
                }
                list.add(camera);
            }
        }
        return list;
    }

    /**
     * The cameras' photos (PicList {id, picName, imgUrl}) by camera id: for each name in a camera's
     * "pics", a picture in the camera's colour, kept and served like an uploaded file.
     */
    private static Map<String, JsonArray> cameraPictures(BackendStandIn b) {
        Map<String, JsonArray> pictures = new HashMap<>();
        for (JsonElement e : b.data.getAsJsonArray("epoliceCameras")) {
            JsonObject camera = e.getAsJsonObject();
            JsonArray list = new JsonArray();
            for (JsonElement name : camera.getAsJsonArray("pics")) {
                BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(Color.decode(camera.get("color").getAsString()));
                graphics.fillRect(0, 0, 160, 120);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "jpg", jpeg);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
                JsonObject picture = new JsonObject();
                picture.addProperty("id", list.size() + 1);
                picture.add("picName", name);
                picture.addProperty("imgUrl", b.keep(name.getAsString() + ".jpg", jpeg.toByteArray()));
                list.add(picture);
            }
            pictures.put(camera.get("id").getAsString(), list);
        }
        return pictures;
    }

    /**
     * P app/common/identify.json mp {type, file}: IdentifyResult. Recognition is a server that can't be
     * had: this plain stand-in answers the fields that the uploaded JPEG carries as JSON in its comment
     * segment (e.g. {"carNo":"浙A12345"}), or that a QR code in the picture holds (a camera photo, which
     * the app re-encodes), with the addresses it keeps the photo at; any other photo is refused as an
     * unreadable picture.
     */
    private static JsonElement identify(BackendStandIn.Call c) {
        for (List<byte[]> uploads : c.uploads.values()) {
            String comment = jpegComment(uploads.get(0));
            comment = comment != null ? comment : qrText(uploads.get(0));
            if (comment != null) {
                JsonObject result = JsonParser.parseString(comment).getAsJsonObject();
                String url = c.files.values().iterator().next().get(0);
                result.addProperty("absoluteUrl", url);
                result.addProperty("cutImageUrl", url);
                return result;
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "识别失败，请重新拍照或手动输入");
    }

    /** The text of a JPEG's comment segment (marker FFFE), or null. */
    static String jpegComment(byte[] jpeg) {
        if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            return null;
        }
        int at = 2;
        while (at + 4 <= jpeg.length && (jpeg[at] & 0xff) == 0xff) {
            int marker = jpeg[at + 1] & 0xff;
            int length = ((jpeg[at + 2] & 0xff) << 8) | (jpeg[at + 3] & 0xff);
            if (marker == 0xfe) {
                return new String(jpeg, at + 4, length - 2, StandardCharsets.UTF_8);
            }
            if (marker == 0xda) {
                return null; // the image data starts: no comment before it
            }
            at += 2 + length;
        }
        return null;
    }

    /** The text of a QR code in the picture, or null. */
    static String qrText(byte[] picture) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
            if (image == null) {
                return null;
            }
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
                image.getWidth(), image.getHeight(), pixels))), Collections.singletonMap(DecodeHintType.TRY_HARDER,
                Boolean.TRUE)).getText();
        } catch (IOException | ReaderException e) {
            return null;
        }
    }
}
