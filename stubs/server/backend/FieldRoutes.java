/*
 * Registers, when register is given a BackendStandIn, the handlers for special-vehicle groups, the
 * car yard, smart parking, exposures, couriers and patrols. Each section first copies what it
 * needs from the loaded data.json into store collections, then maps each path to a lambda that
 * reads the call's params, files and signed-in user. Handlers answer with store pages, fixed
 * data.json arrays or objects they build, and reject unknown ids with BackendStandIn.Refusal.
 * Times come from the local clock through now(), so shift states and parking durations depend on
 * when a request arrives.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The backend stand-in's routes for special vehicles, car yard, smart-parking forensics, exposure, couriers and patrols. */
final class FieldRoutes {
    private FieldRoutes() {
    }

    static void register(BackendStandIn b) {
        specialVehicles(b);
        carYard(b);
        smartParking(b);
        exposure(b);
        couriers(b);
        patrols(b);
    }

    /**
     * Teams and their vehicles are one collection "groups" (a vehicle's parentId is its team's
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
            JsonObject page = store.page("groups", filters).deepCopy();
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
     * Impounded cars "carYards" (collectId = the record's id), their photos "carYardImages";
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

    /** Berths within this distance of the officer are "near" (ListActivity). */
    private static final double NEAR_METRES = 3000;

    /**
     * On the smart-parking server: lots and berths from data.json "parking" (berths kept in
     * "parkplaces", their state changed by the evidence), evidence stored in "parkProcesses".
     */
    private static void smartParking(BackendStandIn b) {
        BackendStandIn.Store store = b.store;
        JsonObject parking = b.data.getAsJsonObject("parking");
        for (JsonElement e : parking.getAsJsonArray("places")) {
            store.add("parkplaces", e.getAsJsonObject().deepCopy());
        }
        b.parking("jwt/appParkingLot/parkingLotList", c -> parking.get("lots"));
        // P processPark form {pageNum, pageSize[, latitude, longitude][, fkParklotId]}: the berths
        // (of the lot) near the position, nearest first, with their distance
        b.parking("jwt/appParkingLot/processPark", c -> {
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject place : store.all("parkplaces")) {
                JsonObject berth = berth(parking, place);
                if (c.param("fkParklotId") != null && !c.param("fkParklotId").equals(place.get("fkParklotId").getAsString())) {
                    continue;
                }
                if (c.param("latitude") != null) {
                    double metres = metres(Double.parseDouble(c.param("latitude")), Double.parseDouble(c.param("longitude")),
                            place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
                    if (metres > NEAR_METRES) {
                        continue;
                    }
                    berth.addProperty("distance", Math.round(metres));
                }
                near.add(berth);
            }
            near.sort(Comparator.comparingDouble(p -> p.has("distance") ? p.get("distance").getAsDouble() : 0));
            int size = Integer.parseInt(c.need("pageSize"));
            return BackendStandIn.page(near, (Math.max(Integer.parseInt(c.need("pageNum")), 1) - 1) * size, size);
        });
        // P parkplaceList form {fkParklotId, pageNum, pageSize}: HttpRows {total, rows} of the lot's berths
        b.parking("jwt/appParkingLot/parkplaceList", c -> {
            Map<String, String> filters = new HashMap<>();
            filters.put("fkParklotId", c.need("fkParklotId"));
            int size = Integer.parseInt(c.need("pageSize"));
            filters.put("start", String.valueOf((Math.max(Integer.parseInt(c.need("pageNum")), 1) - 1) * size));
            filters.put("length", String.valueOf(size));
            JsonObject page = store.page("parkplaces", filters);
            JsonArray rows = new JsonArray();
            page.getAsJsonArray("list").forEach(e -> rows.add(berth(parking, e.getAsJsonObject())));
            page.remove("list");
            page.add("rows", rows);
            return page;
        });
        // G jwt/parkPlace/record?parkPlaceId: BerthageInfo, the berth's current parking
        b.parking("jwt/parkPlace/record", c -> {
            JsonObject place = place(store, c.need("parkPlaceId"));
            JsonObject record = place.deepCopy();
            record.addProperty("parkRecordId", "R" + place.get("id").getAsString());
            record.add("parkPlaceId", place.get("pkParkplaceId"));
            long seconds = (System.currentTimeMillis() - place.get("startTime").getAsLong()) / 1000;
            JsonObject parked = new JsonObject();
            parked.addProperty("day", seconds / 86400);
            parked.addProperty("hour", seconds / 3600 % 24);
            parked.addProperty("minute", seconds / 60 % 60);
            parked.addProperty("seconde", seconds % 60);
            record.add("dateDiff", parked);
            // evidence can be taken of an occupied berth not yet registered (status 1)
            record.addProperty("hasQzAuthority", place.get("status").getAsInt() == 1 ? 1 : 0);
            return record;
        });
        // G appCommon/isFirstPark?carNo: whether no evidence of this car is stored yet
        b.parking("appCommon/isFirstPark", c -> new JsonPrimitive(firstPark(store, c.need("carNo"))));
        // P saveProcess mp {fkParkplaceId, files, remarks..., cutImageUrl, carNo, carColor}: the
        // evidence, after which the berth shows it taken (status 3)
        b.parking("jwt/appParkProcess/saveProcess", c -> {
            JsonObject place = place(store, c.need("fkParkplaceId"));
            c.need("carNo");
            JsonObject evidence = c.fields();
            evidence.addProperty("remarks", String.join(",", c.lists.getOrDefault("remarks", new ArrayList<>())));
            evidence.addProperty("policeId", c.user.get("id").getAsLong());
            store.add("parkProcesses", evidence);
            place.addProperty("status", 3);
            place.add("evidenceDate", evidence.get("createTime"));
            place.add("updatetime", evidence.get("createTime"));
            return null;
        });
    }

    /**
     * Off-site exposures "exposures" with their photos; the types from data.json
     * "exposureTypes", the couriers' companies from "courierCompanies".
     */
    private static void exposure(BackendStandIn b) {
        BackendStandIn.Store store = b.store;
        b.signedIn("app/exposureCollect/expTypeList.json", c -> b.data.get("exposureTypes"));
        // P companyList.json form {id}: CompnyBean {companyNo, companyName}
        b.signedIn("app/deliveryReport/companyList.json", c -> b.data.get("courierCompanies"));
        // P save.json mp {carNo, "userName ", address, roadId, roadName, "illegalType ", longitude,
        // latitude, remarkNoCar, addressRemark, files..., remarks...}
        b.signedIn("app/exposureCollect/save.json", c -> {
            JsonObject exposure = record(c);
            c.need("address");
            c.need("roadName");
            exposure.addProperty("illegalName", names(chosen(b.data.getAsJsonArray("exposureTypes"),
                    "exposureTypeList", c.need("illegalType"))));
            if (c.param("userName") == null) {
                exposure.add("userName", c.user.get("realName"));
            }
            exposure.addProperty("policeId", c.user.get("id").getAsLong());
            exposure.add("pictureList", pictures(c));
            store.add("exposures", exposure).addProperty("collectTime", exposure.get("createTime").getAsString());
            return null;
        });
        // G exposurePage.json?start&length: the officer's own exposures
        b.signedIn("app/exposureCollect/exposurePage.json", c -> {
            c.params.put("policeId", c.user.get("id").getAsString());
            return store.page("exposures", c.params);
        });
        // G expDetail.json?id: IllegalExposureDetail {collect, pictureList}
        b.signedIn("app/exposureCollect/expDetail.json", c -> {
            JsonObject exposure = store.find("exposures", Long.parseLong(c.need("id")));
            JsonObject detail = new JsonObject();
            detail.add("collect", exposure);
            detail.add("pictureList", exposure.get("pictureList"));
            return detail;
        });
    }

    /**
     * Couriers and their vehicles from data.json "couriers", violation types from
     * "courierIllegalTypes"; reports on couriers (and temporary ones on unregistered couriers) stored
     * in "courierReports".
     */
    private static void couriers(BackendStandIn b) {
        BackendStandIn.Store store = b.store;
        JsonArray couriers = b.data.getAsJsonArray("couriers");
        JsonArray types = b.data.getAsJsonArray("courierIllegalTypes");
        // G getCourierList.json?type&key&start&length: by name (1), job number (2), vehicle plate (3),
        // frame number (4) or the courier code scanned (5)
        b.signedIn("app/deliveryInfo/getCourierList.json", c -> {
            String field = new String[] {"name", "jobNo", "plateNo", "frameNo", "id"}[Integer.parseInt(c.need("type")) - 1];
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : couriers) {
                if (matches(e.getAsJsonObject(), field, c.need("key"))) {
                    found.add(courier(b, e.getAsJsonObject()));
                }
            }
            return c.page(found);
        });
        b.signedIn("app/deliveryInfo/getCourierInfo.json", c -> courier(b, courierBy(couriers, "id", c.need("id"))));
        b.signedIn("app/deliveryInfo/getVehicleInfo.json", c -> vehicle(courierBy(couriers, "id", c.need("id")), c.need("id")));
        b.signedIn("app/deliveryReport/illegalTypeList.json", c -> types);
        // G illegalType.json: the types as one list, each group followed by its own
        b.signedIn("app/deliveryReport/illegalType.json", c -> {
            JsonArray flat = new JsonArray();
            for (JsonElement group : types) {
                flat.add(group);
                group.getAsJsonObject().getAsJsonArray("syleTo").forEach(flat::add);
            }
            return flat;
        });
        // P submitReport.json mp {driver, "illegalType ", address, lat, lng, reportType, companyNo,
        // remark, files...}; submitTempReport.json the same for an unregistered courier, with
        // "userName " and identNo instead of driver
        BackendStandIn.Handler report = c -> {
            JsonObject record = record(c);
            List<JsonObject> violations = chosen(types, "syleTo", c.need("illegalType"));
            record.addProperty("illegalName", names(violations));
            record.addProperty("points", violations.stream().mapToInt(type -> type.get("deduction").getAsInt()).sum());
            c.need("address");
            if (c.param("driver") == null) {
                c.need("userName");
                c.need("identNo");
            } else {
                courierBy(couriers, "id", c.param("driver"));
                record.add("userName", c.user.get("realName"));
            }
            record.addProperty("policeId", c.user.get("id").getAsLong());
            record.add("picList", pictures(c));
            store.add("courierReports", record).addProperty("collectTime", now());
            return null;
        };
        b.signedIn("app/deliveryReport/submitReport.json", report);
        b.signedIn("app/deliveryReport/submitTempReport.json", report);
        // G reportPage.json?driver: one row per violation of each report on the courier
        b.signedIn("app/deliveryReport/reportPage.json", c -> {
            JsonArray rows = new JsonArray();
            for (JsonObject record : reports(store, c.need("driver"))) {
                for (JsonObject type : chosen(types, "syleTo", record.get("illegalType").getAsString())) {
                    JsonObject row = type.deepCopy();
                    row.add("reportId", record.get("id"));
                    rows.add(row);
                }
            }
            return rows;
        });
        // G reportDetail.json?id: IllegallDetail {picList, illegalCollect}
        b.signedIn("app/deliveryReport/reportDetail.json", c -> {
            JsonObject record = store.find("courierReports", Long.parseLong(c.need("id")));
            JsonObject collect = record.deepCopy();
            collect.add("illegalType", record.get("illegalName"));
            collect.add("addressRemark", record.get("remark"));
            JsonObject detail = new JsonObject();
            detail.add("picList", record.get("picList"));
            detail.add("illegalCollect", collect);
            return detail;
        });
        // G queryCouierMessage.json?searchType&searchName&start&length: the couriers' vehicles by
        // courier name (0), job number (1), frame number (2), plate (3) or the vehicle code scanned (4)
        b.signedIn("app/courierInfo/queryCouierMessage.json", c -> {
            String field = new String[] {"name", "jobNo", "frameNo", "plateNo", "id"}[Integer.parseInt(c.need("searchType"))];
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : couriers) {
                for (JsonElement v : e.getAsJsonObject().getAsJsonArray("vehicles")) {
                    JsonObject owner = e.getAsJsonObject();
                    if (matches(field.equals("name") || field.equals("jobNo") ? owner : v.getAsJsonObject(), field,
                            c.need("searchName"))) {
                        JsonObject row = new JsonObject();
                        row.add("id", v.getAsJsonObject().get("id"));
                        row.add("courierName", owner.get("name"));
                        row.add("frameNo", v.getAsJsonObject().get("frameNo"));
                        found.add(row);
                    }
                }
            }
            return c.page(found);
        });
        // G courierDetail.json?vehicleId: FastMailInfo, the vehicle with its courier
        b.signedIn("app/courierInfo/courierDetail.json", c -> {
            JsonObject owner = courierBy(couriers, "id", c.need("vehicleId"));
            JsonObject info = vehicle(owner, c.need("vehicleId"));
            for (String field : new String[] {"name", "licenseNo", "telephone", "address", "chargePerson", "chargePhone"}) {
                info.add(field, owner.get(field));
            }
            info.addProperty("companyName", company(b, owner));
            return info;
        });
    }

    /**
     * Patrol routes and duty points with their shifts from data.json "patrols"; signs at route
     * points "patrolSigns", at duty points "pointSigns" (pointType 0 arrive, 1 leave), positions
     * uploaded while patrolling "patrolPositions". A shift is on between its start and end today.
     */
    private static void patrols(BackendStandIn b) {
        BackendStandIn.Store store = b.store;
        JsonArray patrols = b.data.getAsJsonArray("patrols");
        // G PatrolShiftList.json: the signed-in officer's shifts (RoutinePatrolList)
        b.signedIn("app/patrolInfo/PatrolShiftList.json", c -> {
            JsonArray shifts = new JsonArray();
            for (JsonElement e : patrols) {
                JsonObject patrol = e.getAsJsonObject();
                if (patrol.getAsJsonArray("policeIds").contains(c.user.get("id"))) {
                    for (JsonElement shift : patrol.getAsJsonArray("shifts")) {
                        JsonObject row = shift.getAsJsonObject().deepCopy();
                        for (String field : new String[] {"partrolId", "partrolName", "type"}) {
                            row.add(field, patrol.get(field));
                        }
                        shifts.add(row);
                    }
                }
            }
            return shifts;
        });
        // G patrolLocationDetail.json?patrolId&shiftId: RoutinePatrolDetail, the route (type 0) and
        // sign points (type 1, status 1 once the officer signed there), the shift's state
        b.signedIn("app/patrolInfo/patrolLocationDetail.json", c -> {
            JsonObject patrol = patrol(patrols, c.need("patrolId"));
            JsonObject shift = shift(patrol, c.need("shiftId"));
            Map<String, String> mine = new HashMap<>(c.params);
            mine.put("policeId", c.user.get("id").getAsString());
            JsonArray signs = store.page("patrolSigns", mine).getAsJsonArray("list");
            JsonArray locations = new JsonArray();
            for (String kind : new String[] {"route", "points"}) {
                int sort = 0;
                for (JsonElement p : patrol.getAsJsonArray(kind)) {
                    JsonObject location = new JsonObject();
                    location.addProperty("latitude", p.getAsJsonArray().get(0).getAsString());
                    location.addProperty("longitude", p.getAsJsonArray().get(1).getAsString());
                    location.addProperty("sort", ++sort);
                    location.addProperty("type", kind.equals("route") ? 0 : 1);
                    location.add("partrolId", patrol.get("partrolId"));
                    location.add("partrolName", patrol.get("partrolName"));
                    for (JsonElement sign : signs) {
                        if (kind.equals("points") && sign.getAsJsonObject().get("point").getAsInt() == sort) {
                            location.addProperty("status", 1);
                            location.addProperty("signTime", new SimpleDateFormat("HH:mm").format(
                                    new Date(sign.getAsJsonObject().get("createTime").getAsLong())));
                        }
                    }
                    locations.add(location);
                }
            }
            JsonObject info = new JsonObject();
            info.add("wayName", patrol.get("wayName"));
            info.add("distance", patrol.get("distance"));
            info.addProperty("points", patrol.getAsJsonArray("points").size());
            info.add("expTime", patrol.get("expTime"));
            JsonObject detail = new JsonObject();
            detail.add("patrolInfo", info);
            detail.add("patrolLocationList", locations);
            detail.add("patrolSignList", store.page("pointSigns", mine).get("list"));
            detail.addProperty("status", now().substring(11, 16).compareTo(time(shift, "start")) < 0 ? 0
                    : now().substring(11, 16).compareTo(time(shift, "end")) > 0 ? 2 : 1);
            return detail;
        });
        // G sendPatrolSign.json?latitude&longitude&point&patrolId&shiftId: signed at a route point
        b.signedIn("app/patrolInfo/sendPatrolSign.json", c -> sign(store, "patrolSigns", c));
        // G sendPointSign.json?...&pointType: arrived (0) at or left (1) the duty point; leaving is
        // refused (code 100) before the shift ends
        b.signedIn("app/patrolInfo/sendPointSign.json", c -> {
            JsonObject shift = shift(patrol(patrols, c.need("patrolId")), c.need("shiftId"));
            if ("1".equals(c.need("pointType")) && now().substring(11, 16).compareTo(time(shift, "end")) <= 0) {
                throw new BackendStandIn.Refusal(100, "还未到离岗时间");
            }
            return sign(store, "pointSigns", c);
        });
        // G locationReport.json?latitude&longitude: a position uploaded while patrolling
        b.signedIn("app/patrolInfo/locationReport.json", c -> sign(store, "patrolPositions", c));
        // G pointReportList.json?patrolId&shiftId: the officer's uploaded positions (PatrolPointsList)
        b.signedIn("app/patrolInfo/pointReportList.json", c -> {
            JsonArray points = new JsonArray();
            for (JsonObject position : store.all("patrolPositions")) {
                if (position.get("policeId").equals(c.user.get("id"))) {
                    JsonObject point = position.deepCopy();
                    point.add("userId", position.get("policeId"));
                    point.addProperty("patrolId", c.need("patrolId"));
                    points.add(point);
                }
            }
            return points;
        });
    }

    /** Stores what the officer sent (a sign or a position) with the officer's id. */
    private static JsonElement sign(BackendStandIn.Store store, String collection, BackendStandIn.Call c) {
        c.need("latitude");
        c.need("longitude");
        JsonObject record = c.fields();
        record.addProperty("policeId", c.user.get("id").getAsLong());
        store.add(collection, record);
        return null;
    }

    private static JsonObject patrol(JsonArray patrols, String id) {
        for (JsonElement e : patrols) {
            if (e.getAsJsonObject().get("partrolId").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "巡逻任务不存在");
    }

    private static JsonObject shift(JsonObject patrol, String id) {
        for (JsonElement e : patrol.getAsJsonArray("shifts")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "班次不存在");
    }

    /** A shift's start or end as HH:mm. */
    private static String time(JsonObject shift, String which) {
        return shift.get(which + "Hour").getAsString() + ":" + shift.get(which + "Minute").getAsString();
    }

    /** CourierInfo: the courier with company, vehicles and the points of the reports on them. */
    private static JsonObject courier(BackendStandIn b, JsonObject courier) {
        JsonObject info = courier.deepCopy();
        info.remove("vehicles");
        List<JsonObject> reports = reports(b.store, courier.get("id").getAsString());
        info.addProperty("score", reports.stream().mapToInt(record -> record.get("points").getAsInt()).sum());
        info.addProperty("scoreCount", reports.size());
        JsonObject company = new JsonObject();
        company.add("id", courier.get("companyNo"));
        company.add("companyNo", courier.get("companyNo"));
        company.addProperty("companyName", company(b, courier));
        company.add("teamName", courier.get("teamName"));
        JsonArray companies = new JsonArray();
        companies.add(company);
        info.add("dcList", companies);
        JsonArray vehicles = new JsonArray();
        for (JsonElement v : courier.getAsJsonArray("vehicles")) {
            JsonObject vehicle = new JsonObject();
            vehicle.add("id", v.getAsJsonObject().get("id"));
            vehicle.add("companyName", v.getAsJsonObject().get("vehicleType"));
            vehicle.add("plateNo", v.getAsJsonObject().get("plateNo"));
            vehicles.add(vehicle);
        }
        info.add("dvList", vehicles);
        return info;
    }

    /** The courier whose field (or whose vehicle's) has the value. */
    private static JsonObject courierBy(JsonArray couriers, String field, String value) {
        for (JsonElement e : couriers) {
            if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
            for (JsonElement v : e.getAsJsonObject().getAsJsonArray("vehicles")) {
                if (v.getAsJsonObject().get(field).getAsString().equals(value)) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "快递员不存在");
    }

    /** Whether the courier's field, or one of its vehicles', contains key. */
    private static boolean matches(JsonObject courier, String field, String key) {
        boolean match = courier.has(field) && courier.get(field).getAsString().contains(key);
        for (JsonElement v : courier.has("vehicles") ? courier.getAsJsonArray("vehicles") : new JsonArray()) {
            match |= v.getAsJsonObject().has(field) && v.getAsJsonObject().get(field).getAsString().contains(key);
        }
        return match;
    }

    /** CourierCarInfo of the courier's vehicle with this id. */
    private static JsonObject vehicle(JsonObject courier, String id) {
        for (JsonElement v : courier.getAsJsonArray("vehicles")) {
            if (v.getAsJsonObject().get("id").getAsString().equals(id)) {
                return v.getAsJsonObject().deepCopy();
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "车辆不存在");
    }

    private static String company(BackendStandIn b, JsonObject courier) {
        for (JsonElement e : b.data.getAsJsonArray("courierCompanies")) {
            if (e.getAsJsonObject().get("companyNo").getAsString().equals(courier.get("companyNo").getAsString())) {
                return e.getAsJsonObject().get("companyName").getAsString();
            }
        }
        return null;
    }

    /** The reports on the courier (driver), newest first. */
    private static List<JsonObject> reports(BackendStandIn.Store store, String driver) {
        List<JsonObject> reports = new ArrayList<>();
        for (JsonObject record : store.all("courierReports")) {
            if (record.has("driver") && driver.equals(record.get("driver").getAsString())) {
                reports.add(record);
            }
        }
        return reports;
    }

    /** PicList of the uploaded photos ("files"), named by their kind ("remarks": 2 the plate photo). */
    private static JsonArray pictures(BackendStandIn.Call c) {
        JsonArray pictures = new JsonArray();
        List<String> kinds = c.lists.getOrDefault("remarks", new ArrayList<>());
        List<String> urls = c.files.getOrDefault("files", new ArrayList<>());
        for (int i = 0; i < urls.size(); i++) {
            JsonObject picture = new JsonObject();
            picture.addProperty("imgUrl", urls.get(i));
            picture.addProperty("picName", i < kinds.size() && kinds.get(i).contains("2") ? "车牌照片" : "违法照片");
            picture.addProperty("uploadTime", System.currentTimeMillis());
            pictures.add(picture);
        }
        return pictures;
    }

    /**
     * The text fields of a form as a record, named as the server reads them (the app sends some
     * names with a trailing space: "illegalType ", "userName "), values the Gson converter sent
     * JSON-quoted unquoted.
     */
    private static JsonObject record(BackendStandIn.Call c) {
        Map<String, String> fields = new HashMap<>();
        c.params.forEach((name, value) -> fields.put(name.trim(),
                value.startsWith("\"") ? JsonParser.parseString(value).getAsString() : value));
        c.params.clear();
        c.params.putAll(fields);
        return c.fields();
    }

    /** The types (children under childList of the parents) whose ids are listed in ids. */
    private static List<JsonObject> chosen(JsonArray parents, String childList, String ids) {
        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement parent : parents) {
            for (JsonElement type : parent.getAsJsonObject().getAsJsonArray(childList)) {
                if (("," + ids + ",").contains("," + type.getAsJsonObject().get("id").getAsString() + ",")) {
                    chosen.add(type.getAsJsonObject());
                }
            }
        }
        return chosen;
    }

    private static String names(List<JsonObject> types) {
        List<String> names = new ArrayList<>();
        types.forEach(type -> names.add(type.get("illegalName").getAsString()));
        return String.join(",", names);
    }

    /** appCommon/identify's isFristPark: no evidence of the recognised car is stored yet. */
    static JsonElement firstPark(BackendStandIn b, JsonElement recognised) {
        JsonObject result = recognised.getAsJsonObject();
        if (result.has("carNo")) {
            result.addProperty("isFristPark", firstPark(b.store, result.get("carNo").getAsString()));
        }
        return result;
    }

    private static boolean firstPark(BackendStandIn.Store store, String carNo) {
        for (JsonObject evidence : store.all("parkProcesses")) {
            if (carNo.equals(evidence.get("carNo").getAsString())) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject place(BackendStandIn.Store store, String pkParkplaceId) {
        for (JsonObject place : store.all("parkplaces")) {
            if (place.get("pkParkplaceId").getAsString().equals(pkParkplaceId)) {
                return place;
            }
        }
        throw new BackendStandIn.Refusal(BackendStandIn.FAILED, "泊位不存在");
    }

    /** A berth as the lists show it (SpParkplace), with its lot's name. */
    private static JsonObject berth(JsonObject parking, JsonObject place) {
        JsonObject berth = new JsonObject();
        for (String field : new String[] {"pkParkplaceId", "placenum", "status", "updatetime"}) {
            berth.add(field, place.get(field));
        }
        for (JsonElement lot : parking.getAsJsonArray("lots")) {
            if (lot.getAsJsonObject().get("pkParklotId").equals(place.get("fkParklotId"))) {
                berth.add("parklotname", lot.getAsJsonObject().get("parklotname"));
            }
        }
        return berth;
    }

    /** The distance in metres between two positions (haversine). */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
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
