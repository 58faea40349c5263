package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A stand-in for the app's servers, written for this app: the login server (server.example), the
 * service server the login answer names (interfaceUrl), the smart-parking server (parking.example/api)
 * and the websocket (ws://{interfaceUrl}/websocket). One MockWebServer on 127.0.0.1 that the app
 * reaches through the JVM's proxy setting; it answers by host and path. Reference data comes from
 * data.json beside it; what the app sends is kept in memory per collection ({@link Store}).
 * Sign-in is a plain stand-in: the SMS code it issues is printed to the log and only that code passes.
 */
public class BackendStandIn {
    /** The answer the app reads: http/HttpResult; code 0 is success, 111 an expired token. */
    static final int OK = 0, FAILED = 1, TOKEN_EXPIRED = 111;
    /** The smart-parking server's codes: its screens take code 1 (with success) as success. */
    static final int PARKING_OK = 1, PARKING_FAILED = 500;

    interface Handler {
        JsonElement handle(Call call);
    }

    /** One request: where it went, what it sent and who sent it. */
    static final class Call {
        String method, host, path;
        /** Query, form and multipart text fields: the last value of each name. */
        Map<String, String> params = new HashMap<>();
        /** Every value of each name, for repeated fields. */
        Map<String, List<String>> lists = new HashMap<>();
        /** Uploaded file parts: part name -> the addresses the stand-in serves them at. */
        Map<String, List<String>> files = new HashMap<>();
        /** The bytes of each uploaded file part, by part name. */
        Map<String, List<byte[]>> uploads = new HashMap<>();
        JsonObject user;

        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        /** A required field; refused like the server does when it is missing. */
        String need(String name) {
            String value = param(name);
            if (value == null) {
                throw new Refusal(FAILED, "缺少参数" + name);
            }
            return value;
        }

        /** HttpList of the records, paged by the app's start (an offset) and length (all when not sent). */
        JsonObject page(List<JsonObject> records) {
            return BackendStandIn.page(records, param("start") == null ? 0 : Integer.parseInt(param("start")),
                    param("length") == null ? records.size() : Integer.parseInt(param("length")));
        }

        void put(String name, String value) {
            params.put(name, value);
            lists.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        /** The text fields as a record to store: numbers stay strings, as the form sent them. */
        JsonObject fields() {
            JsonObject record = new JsonObject();
            params.forEach(record::addProperty);
            files.forEach((name, urls) -> record.addProperty(name, String.join(",", urls)));
            return record;
        }
    }

    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private final Gson gson = new Gson();
    final JsonObject data;
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Handler> mainRoutes = new HashMap<>();
    /** The smart-parking server's routes (paths after parking.example/api/); none on the start path yet. */
    private final Map<String, Handler> parkingRoutes = new HashMap<>();
    /** Uploaded files, served at http://{interfaceUrl}/files/{index}/{name}. */
    private final List<byte[]> files = new CopyOnWriteArrayList<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> tokens = new ConcurrentHashMap<>();
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    public final Store store = new Store();
    private final WeChatStandIn weChat = new WeChatStandIn(this);

    public BackendStandIn() {
        try (Reader reader = new InputStreamReader(BackendStandIn.class.getResourceAsStream("data.json"),
                StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("backend/data.json not readable", e);
        }
        // login server and service server (one application, any host but the parking one)
        open("app/mobileLogin.json", this::issueSmsCode);
        open("app/loginCheck.json", this::loginCheck);
        open("app/common/getPoliceOrg.json", c -> publicOrgs());
        open("app/common/versionUpdate.json", c -> data.get("version"));
        signedIn("app/policeMenu/getMenuInfo.json", this::menuInfo);
        signedIn("app2/policeAnounce/getAnounce.json", c -> data.get("announcement"));
        // the modules' routes, one file each
        AccountRoutes.register(this);
        MessageRoutes.register(this);
        DutyRoutes.register(this);
        AccidentRoutes.register(this);
        CollectionRoutes.register(this);
        EnforcementRoutes.register(this);
        FieldRoutes.register(this);
        ToolRoutes.register(this);
    }

    /** Starts on 127.0.0.1 and points the JVM's HTTP proxy at it. */
    public BackendStandIn start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return BackendStandIn.this.dispatch(request);
            }
        });
        SERVER_LOG.setLevel(Level.WARNING); // its own lines add nothing to ours
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        log("listening on 127.0.0.1:" + server.getPort() + " (http.proxyHost/http.proxyPort set)");
        weChat.start();
        return this;
    }

    public void stop() {
        for (WebSocket socket : sockets) {
            socket.close(1001, "server stopping");
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        try {
            weChat.stop();
            server.shutdown();
        } catch (IOException e) {
            log("shutdown: " + e.getMessage());
        }
        log("stopped");
    }

    /** The SMS code last issued for this phone and not yet used, or null. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** Sends a text message to every websocket the app holds open. */
    public void sendToSockets(String text) {
        for (WebSocket socket : sockets) {
            socket.send(text);
        }
    }

    /** Whether the app holds a websocket open. */
    public boolean socketOpen() {
        return !sockets.isEmpty();
    }

    /** The data file's users, for picking a phone to sign in with. */
    public JsonArray users() {
        return data.getAsJsonArray("users");
    }

    void open(String path, Handler handler) {
        mainRoutes.put(path, handler);
    }

    /** A route of the smart-parking server (path after parking.example/api/). */
    void parking(String path, Handler handler) {
        parkingRoutes.put(path, handler);
    }

    /** A route that needs the token the login answer gave (header "token"); else code 111. */
    void signedIn(String path, Handler handler) {
        mainRoutes.put(path, c -> {
            if (c.user == null) {
                throw new Refusal(TOKEN_EXPIRED, "登录已过期，请重新登录");
            }
            return handler.handle(c);
        });
    }

    /** A refused request: answered as an HttpResult with this code and message. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        /** What the refusal answers besides (the app reads it with some codes); usually none. */
        JsonElement data;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }

        Refusal(int code, String message, JsonElement data) {
            this(code, message);
            this.data = data;
        }
    }

    private MockResponse dispatch(RecordedRequest request) {
        // Proxied requests arrive in absolute form: "GET http://host/path?query HTTP/1.1".
        String target = request.getRequestLine().split(" ")[1];
        HttpUrl url = HttpUrl.parse(target.startsWith("/") ? "http://" + request.getHeader("Host") + target : target);
        Call call = new Call();
        call.method = request.getMethod();
        call.host = url.host();
        call.path = url.encodedPath().substring(1);
        if ("websocket".equals(call.path) && "websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            log("websocket " + call.host + "/websocket opened");
            return new MockResponse().withWebSocketUpgrade(new SocketListener());
        }
        if (call.path.startsWith("files/") && "GET".equals(call.method)) {
            return file(call.path);
        }
        JsonObject version = data.getAsJsonObject("version");
        if (url.equals(HttpUrl.parse(version.get("versionUrl").getAsString()))) {
            // the update that versionUpdate.json names: a small package file of the stand-in's own
            return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody("交警助手 " + version.get("versionName").getAsString());
        }
        Map<String, Handler> routes = mainRoutes;
        if ("parking.example".equals(call.host)) {
            routes = parkingRoutes;
            call.path = call.path.replaceFirst("^api/", "");
        }
        Handler handler = routes.get(call.path);
        if (handler == null) {
            log(call.method + " " + call.host + "/" + call.path + " -> 404 (not served)");
            return new MockResponse().setResponseCode(404);
        }
        for (String name : url.queryParameterNames()) {
            for (String value : url.queryParameterValues(name)) {
                call.put(name, value);
            }
        }
        String type = request.getHeader("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            HttpUrl form = HttpUrl.parse("http://form/?" + request.getBody().readUtf8().replace("+", "%20"));
            for (String name : form.queryParameterNames()) {
                for (String value : form.queryParameterValues(name)) {
                    call.put(name, value);
                }
            }
        } else if (type != null && type.startsWith("multipart/")) {
            readParts(call, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), request.getBody().readByteArray());
        }
        String token = request.getHeader("token");
        call.user = token == null ? null : tokens.get(token);
        JsonObject answer = new JsonObject();
        try {
            JsonElement result = handler.handle(call);
            answer.addProperty("success", true);
            answer.addProperty("code", routes == parkingRoutes ? PARKING_OK : OK);
            answer.addProperty("msg", "");
            answer.add("data", result);
        } catch (Refusal refusal) {
            answer.addProperty("success", false);
            answer.addProperty("code", routes == parkingRoutes && refusal.code == FAILED ? PARKING_FAILED : refusal.code);
            answer.addProperty("msg", refusal.getMessage());
            answer.addProperty("message", refusal.getMessage());
            answer.add("data", refusal.data);
        }
        log(call.method + " " + call.host + "/" + call.path + " " + call.params.keySet() + " -> code "
                + answer.get("code"));
        return new MockResponse().setHeader("Content-Type", "application/json;charset=UTF-8")
                .setBody(gson.toJson(answer));
    }

    // ---- multipart bodies and uploaded files

    /** Splits a multipart body: text parts become fields, file parts are kept and served back. */
    private void readParts(Call call, String boundary, byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        String delimiter = "--" + boundary;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int headersStart = at + delimiter.length();
            if (text.startsWith("--", headersStart)) {
                break; // the closing delimiter
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = text.substring(headersStart, headersEnd);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (name == null) {
                name = "part";
            }
            if (fileName == null) {
                call.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                call.files.computeIfAbsent(name, k -> new ArrayList<>()).add(keep(fileName, content));
                call.uploads.computeIfAbsent(name, k -> new ArrayList<>()).add(content);
            }
            at = next + 2;
        }
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }

    /** Keeps an uploaded file; answers the address it is served at. */
    String keep(String fileName, byte[] content) {
        files.add(content);
        String name = HttpUrl.parse("http://x/").newBuilder().addPathSegment(fileName).build().encodedPath();
        return "http://" + data.get("interfaceUrl").getAsString() + "/files/" + (files.size() - 1) + name;
    }

    private MockResponse file(String path) {
        String[] parts = path.split("/");
        int index = parts.length < 3 ? -1 : Integer.parseInt(parts[1]);
        if (index < 0 || index >= files.size()) {
            return new MockResponse().setResponseCode(404);
        }
        String name = parts[2].toLowerCase();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg")
                ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        return new MockResponse().setHeader("Content-Type", type).setBody(new okio.Buffer().write(files.get(index)));
    }

    // ---- sign-in

    /** G app/mobileLogin.json?mobile&orgId: a new 4-digit code for a known phone; answers SmsCode. */
    private JsonElement issueSmsCode(Call c) {
        String mobile = c.param("mobile");
        JsonObject user = userByPhone(mobile);
        if (user == null) {
            throw new Refusal(FAILED, "该手机号未登记");
        }
        String orgId = c.param("orgId");
        if (orgId != null && !orgId.equals(user.get("orgCode").getAsString())) {
            throw new Refusal(FAILED, "该手机号不属于所选单位");
        }
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobile, code);
        log("SMS code for " + mobile + ": " + code);
        JsonObject sms = new JsonObject();
        sms.addProperty("acId", user.get("id").getAsString());
        sms.addProperty("interfaceUrl", data.get("interfaceUrl").getAsString());
        sms.addProperty("userId", mobile);
        sms.addProperty("codeType", 0);
        return sms;
    }

    /** G {interfaceUrl}/app/loginCheck.json?mobile&authCode&acId&userId&equipmentId&platform: answers Account. */
    private JsonElement loginCheck(Call c) {
        String mobile = c.param("mobile");
        String code = mobile == null ? null : smsCodes.get(mobile);
        if (code == null || !code.equals(c.param("authCode"))) {
            throw new Refusal(FAILED, code == null ? "请先获取验证码" : "验证码错误");
        }
        smsCodes.remove(mobile);
        JsonObject user = userByPhone(mobile);
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        JsonObject account = user.deepCopy();
        account.remove("homeMenus");
        account.addProperty("orgName", org(user).get("name").getAsString());
        account.addProperty("token", token);
        log("login " + mobile + " accepted, token " + token);
        return account;
    }

    /** G app/common/getPoliceOrg.json: List of PoliceOrg {name, code, password}. */
    private JsonElement publicOrgs() {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("orgs")) {
            JsonObject org = e.getAsJsonObject().deepCopy();
            org.remove("menus");
            list.add(org);
        }
        return list;
    }

    // ---- home

    /**
     * G app/policeMenu/getMenuInfo.json[?menuType]: HomeAllMenuInfo {menuList: HomeMenuInfo[]}, every
     * menu of the data file (of that type), isOrg when the user's organisation has it, isUser when the
     * user holds it, isActive when the user keeps it on the home page.
     */
    private JsonElement menuInfo(Call c) {
        JsonArray orgMenus = org(c.user).getAsJsonArray("menus");
        JsonArray homeMenus = c.user.getAsJsonArray("homeMenus");
        String menuType = c.param("menuType");
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("menus")) {
            JsonObject menu = e.getAsJsonObject().deepCopy();
            if (menuType != null && !menuType.equals(menu.get("menuType").getAsString())) {
                continue;
            }
            boolean chosen = homeMenus.contains(menu.get("menuCode"));
            menu.addProperty("isOrg", orgMenus.contains(menu.get("menuCode")));
            menu.addProperty("isUser", c.user.getAsJsonArray("menus").contains(menu.get("menuCode")));
            menu.addProperty("isActive", chosen);
            menu.addProperty("policeId", c.user.get("id").getAsLong());
            list.add(menu);
        }
        JsonObject all = new JsonObject();
        all.add("menuList", list);
        return all;
    }

    JsonObject userByPhone(String phone) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("phone").getAsString().equals(phone)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    JsonObject org(JsonObject user) {
        for (JsonElement e : data.getAsJsonArray("orgs")) {
            if (e.getAsJsonObject().get("code").equals(user.get("orgCode"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(FAILED, "单位不存在");
    }

    // ---- websocket (socket/SocketManager): kept open; what the app sends is stored

    private final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            sockets.add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // socket/SocketMsg {fromUserId, msgType, message}: 10001 connected, 10002 offline, 30001 location
            log("websocket message " + text);
            store.add("socketMessages", JsonParser.parseString(text).getAsJsonObject());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            sockets.remove(webSocket);
            log("websocket closed " + code);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            sockets.remove(webSocket);
            log("websocket failed " + t);
        }
    }

    /**
     * What the app posts, in memory per collection. Each record gets an id and a createTime; list
     * endpoints answer HttpList {total, list}, newest first, filtered by the fields the app sends and
     * paged by its start (offset) and length.
     */
    public static final class Store {
        private final Map<String, List<JsonObject>> collections = new HashMap<>();
        private long nextId = 1;

        public synchronized JsonObject add(String collection, JsonObject record) {
            record.addProperty("id", nextId++);
            record.addProperty("createTime", System.currentTimeMillis());
            collections.computeIfAbsent(collection, k -> new ArrayList<>()).add(0, record);
            return record;
        }

        /** The records of a collection, newest first (a copy of the list; the records are the stored ones). */
        public synchronized List<JsonObject> all(String collection) {
            return new ArrayList<>(collections.getOrDefault(collection, new ArrayList<>()));
        }

        public synchronized void remove(String collection, long id) {
            collections.getOrDefault(collection, new ArrayList<>()).remove(find(collection, id));
        }

        public synchronized JsonObject find(String collection, long id) {
            for (JsonObject record : collections.getOrDefault(collection, new ArrayList<>())) {
                if (record.get("id").getAsLong() == id) {
                    return record;
                }
            }
            throw new Refusal(FAILED, "记录不存在");
        }

        public synchronized JsonObject page(String collection, Map<String, String> filters) {
            List<JsonObject> matching = new ArrayList<>();
            for (JsonObject record : collections.getOrDefault(collection, new ArrayList<>())) {
                boolean match = true;
                for (Map.Entry<String, String> filter : filters.entrySet()) {
                    JsonElement value = record.get(filter.getKey());
                    if (value != null && value.isJsonPrimitive() && !filter.getValue().isEmpty()
                            && !value.getAsString().equals(filter.getValue())) {
                        match = false;
                    }
                }
                if (match) {
                    matching.add(record);
                }
            }
            return BackendStandIn.page(matching, Integer.parseInt(filters.getOrDefault("start", "0")),
                    Integer.parseInt(filters.getOrDefault("length", String.valueOf(matching.size()))));
        }
    }

    /** HttpList {total, list}: the records from start (an offset), at most length of them. */
    static JsonObject page(List<JsonObject> records, int start, int length) {
        JsonArray list = new JsonArray();
        records.subList(Math.min(start, records.size()), Math.min(records.size(), start + length)).forEach(list::add);
        JsonObject page = new JsonObject();
        page.addProperty("total", records.size());
        page.add("list", list);
        return page;
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }
}
