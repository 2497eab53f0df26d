// Stand-in for the camera cloud's REST API (the open API and auth hosts that OblatixHttpApi and
// EZDeviceiImp post to, which are not reached here): a loopback HTTP server that keeps the account's
// devices, cameras, alarms, messages, records, storage and versions in memory, seeded with two
// devices, and answers every call from that state. Tests point the SDK at it with
// EZBaseCoreManager.initSDK(context, appKey, url(), url()).
package com.oblatix.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CameraCloudServer {

    /** The cloud's own codes: token expired or unknown, device not in the account, already added, wrong code. */
    public static final int TOKEN_INVALID = 10002;
    public static final int DEVICE_NOT_EXIST = 20002;
    public static final int DEVICE_ADDED = 20017;
    public static final int VERIFY_CODE_ERROR = 20010;

    private final HttpServer server;
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    private final Set<String> accessTokens = new HashSet<String>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    private final JSONArray alarms = new JSONArray();
    private final JSONArray leaveMessages = new JSONArray();
    private final JSONArray streamTokens = new JSONArray();
    private final Map<String, String> ezopenTokens = new HashMap<String, String>();
    private final JSONObject user = new JSONObject(map("username", "owner", "avatarUrl", ""));
    private final JSONArray areas = new JSONArray().put(new JSONObject(map("id", 1, "name", "Loopback")));
    private final JSONObject config = new JSONObject(map("p2pEnabled", 0));
    private int captures;

    public CameraCloudServer() throws IOException {
        seedDevice("C10000001", "Front door", "V5.2.0 build 180101");
        seedDevice("C10000002", "Garage", "V5.3.0 build 190101");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stands in for the vendor's OAuth login: a new access token (with its refresh token). */
    public synchronized String issueAccessToken() {
        String token = "at." + UUID.randomUUID();
        accessTokens.add(token);
        refreshTokens.put("rt." + UUID.randomUUID(), token);
        return token;
    }

    /** The device as the cloud holds it, or null. */
    public synchronized JSONObject device(String serial) {
        return devices.get(serial);
    }

    public synchronized int captureCount() {
        return captures;
    }

    private void seedDevice(String serial, String name, String version) {
        JSONObject device = new JSONObject(map("deviceSerial", serial, "deviceName", name, "status", 1,
                "defence", 0, "isEncrypt", 0, "validateCode", "ABCDEF", "videoLevel", 2, "mirror", 0,
                "ptz", "", "domain", serial.toLowerCase(), "ddnsMode", 0, "currentVersion", version,
                "latestVersion", "V5.4.0 build 200101", "upgradeStatus", 0, "shared", ""));
        put(device, "storage", new JSONArray().put(new JSONObject(map("index", 0, "name", "SD card", "status", 0, "formattingRate", 0))));
        put(device, "records", new JSONArray().put(new JSONObject(map("alarmId", serial + "-a1",
                "startTime", "2026-01-01 08:00:00", "endTime", "2026-01-01 08:01:00"))));
        devices.put(serial, device);
        alarms.put(new JSONObject(map("alarmId", serial + "-a1", "deviceSerial", serial, "alarmType", 10000, "isRead", 0,
                "alarmTime", "2026-01-01 08:00:00")));
        leaveMessages.put(new JSONObject(map("messageId", serial + "-m1", "deviceSerial", serial, "status", 0)));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        JSONObject reply;
        try {
            reply = answer(path, form);
        } catch (JSONException e) {
            reply = envelope(400030, "bad data: " + e.getMessage(), null);
        }
        // The probe's reply is read by its caller as a "result" string.
        if (path.equals("/api/device/searchDeviceInfo")) {
            reply = new JSONObject(map("result", reply));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject answer(String path, Map<String, String> form) throws JSONException {
        boolean open = path.startsWith("/oauth/") || path.startsWith("/api/sdk/error/")
                || path.equals("/api/config/info") || path.equals("/api/area/list") || path.equals("/api/server/info");
        if (!open && !accessTokens.contains(form.get("accessToken"))) {
            return envelope(TOKEN_INVALID, "accessToken expired or invalid", null);
        }
        String serial = form.get("deviceSerial");
        JSONObject device = serial == null ? null : devices.get(serial);
        switch (path) {
            case "/api/config/info":
                return ok(config);
            case "/api/area/list":
                return ok(areas);
            case "/api/sdk/error/list":
                return ok(new JSONArray().put(errorInfo(TOKEN_INVALID)).put(errorInfo(DEVICE_NOT_EXIST)));
            case "/api/sdk/error/report":
                return ok(errorInfo(Integer.parseInt(form.get("detailCode"))));
            case "/api/server/info":
                JSONObject info = new JSONObject(map("stun1Addr", "127.0.0.1", "stun1Port", 6002, "stun2Addr", "127.0.0.1", "stun2Port", 6003));
                return envelope(200, "ok", null).put("serverResp", info);
            case "/api/user/token":
                for (int i = 0; i < Integer.parseInt(form.get("count")); i++) {
                    streamTokens.put("st." + UUID.randomUUID());
                }
                return envelope(200, "ok", null).put("tokenArray", streamTokens);
            case "/oauth/token/refreshToken":
                String old = refreshTokens.remove(form.get("refresh_token"));
                if (old == null) {
                    return envelope(TOKEN_INVALID, "refresh token invalid", null);
                }
                accessTokens.remove(old);
                String token = issueAccessToken();
                return ok(new JSONObject(map("accessToken", token, "expire", System.currentTimeMillis() + 7 * 86400000L,
                        "refresh_token", refreshTokenOf(token))));
            case "/oauth/code":
                String fresh = issueAccessToken();
                return ok(new JSONObject(map("accessToken", fresh, "refresh_token", refreshTokenOf(fresh))));
            case "/api/user/getUserInfo":
                return ok(user);
            case "/api/token/ezopen/get":
                String tokenKey = form.get("appKey") + "/" + form.get("region");
                if (!ezopenTokens.containsKey(tokenKey)) {
                    ezopenTokens.put(tokenKey, "eo." + UUID.randomUUID());
                }
                return ok(new JSONArray().put(new JSONObject(map("token", ezopenTokens.get(tokenKey), "region", Integer.parseInt(form.get("region"))))));
            case "/api/device/list":
                return ok(page(publicDevices(), form));
            case "/api/device/sharelist":
                JSONArray shared = new JSONArray();
                for (JSONObject each : devices.values()) {
                    if (each.getString("shared").length() > 0) {
                        shared.put(publicDevice(each));
                    }
                }
                return ok(page(shared, form));
            case "/api/device/addDevice":
                if (device != null) {
                    return envelope(DEVICE_ADDED, "device already added", null);
                }
                seedDevice(serial, serial, "V5.4.0 build 200101");
                devices.get(serial).put("validateCode", form.get("validateCode"));
                return ok(null);
            case "/api/device/searchDeviceInfo":
                if (device == null) {
                    return envelope(DEVICE_NOT_EXIST, "device not found", null);
                }
                return ok(new JSONObject(map("deviceSerial", serial, "status", device.get("status"))));
            case "/api/lapp/ddns/list":
            case "/api/lapp/ddns/share/list":
                JSONArray ddns = new JSONArray();
                for (JSONObject each : devices.values()) {
                    if (path.endsWith("/ddns/list") || each.getString("shared").length() > 0) {
                        ddns.put(ddnsOf(each));
                    }
                }
                return ok(page(ddns, form));
            case "/api/lapp/ddns/get":
                for (JSONObject each : devices.values()) {
                    if (each.getString("deviceSerial").equals(serial) || each.getString("domain").equals(form.get("domain"))) {
                        return ok(ddnsOf(each));
                    }
                }
                return envelope(DEVICE_NOT_EXIST, "device not found", null);
            case "/api/alarm/getList":
                return ok(page(filter(alarms, "deviceSerial", serial), form));
            case "/api/alarm/sdk/deleteAlarm":
                remove(alarms, "alarmId", form.get("alarmId"));
                return ok(null);
            case "/api/alarm/sdk/setRead":
                set(alarms, "alarmId", form.get("alarmId"), "isRead", 1);
                return ok(null);
            case "/api/message/leave/operate":
                if ("2".equals(form.get("type"))) {
                    remove(leaveMessages, "messageId", form.get("messageId"));
                } else {
                    set(leaveMessages, "messageId", form.get("messageId"), "status", 1);
                }
                return ok(null);
            default:
                break;
        }
        // The remaining calls are about one device of the account.
        if (device == null) {
            return envelope(DEVICE_NOT_EXIST, "device not found", null);
        }
        switch (path) {
            case "/api/sdk/device/info":
                return ok(publicDevice(device));
            case "/api/device/detail":
                return ok(new JSONObject(map("device", publicDevice(device), "camera", camera(device))));
            case "/api/device/sdk/detail":
                return ok(new JSONObject(map("deviceSerial", serial, "isEncrypt", device.get("isEncrypt"))));
            case "/api/device/deleteDevice":
                devices.remove(serial);
                return ok(null);
            case "/api/device/updateDeviceName":
                device.put("deviceName", form.get("deviceName"));
                return ok(null);
            case "/api/device/updateDefence":
                device.put("defence", Integer.parseInt(form.get("isDefence")));
                return ok(null);
            case "/api/device/capturePicture":
                captures++;
                // No picture is taken or stored. A request for this URL has no accessToken, so
                // answer returns the TOKEN_INVALID envelope instead of an image. The cloud, by
                // contrast, returns the address of an image the camera captured.
                return ok(url() + "/pictures/" + serial + "/" + captures + ".jpg");
            case "/api/device/ptz/start":
                device.put("ptz", form.get("direction"));
                return ok(null);
            case "/api/device/ptz/stop":
                device.put("ptz", "");
                return ok(null);
            case "/api/lapp/device/ptz/mirror":
                device.put("mirror", 1 - device.getInt("mirror"));
                return ok(null);
            case "/api/device/setVideoLevel":
                device.put("videoLevel", Integer.parseInt(form.get("videoLevel")));
                return ok(null);
            case "/api/device/encrypt/set":
                if (!device.getString("validateCode").equals(form.get("validateCode"))) {
                    return envelope(VERIFY_CODE_ERROR, "verify code error", null);
                }
                device.put("isEncrypt", Integer.parseInt(form.get("isEncrypt")));
                return ok(null);
            case "/api/device/getVersionInfo":
                return ok(new JSONObject(map("currentVersion", device.get("currentVersion"), "latestVersion", device.get("latestVersion"),
                        "isNeedUpgrade", device.get("currentVersion").equals(device.get("latestVersion")) ? 0 : 1)));
            case "/api/device/upgrade":
                // The upgrade finishes within this call: currentVersion becomes latestVersion and
                // upgradeStatus becomes 2 at once. The status query then reports progress 100 with
                // no step in between, whereas a device upgrade through the cloud takes time.
                device.put("currentVersion", device.get("latestVersion")).put("upgradeStatus", 2);
                return ok(null);
            case "/api/device/upgrade/status":
                return ok(new JSONObject(map("upgradeStatus", device.get("upgradeStatus"), "upgradeProgress", device.getInt("upgradeStatus") == 2 ? 100 : 0)));
            case "/api/device/format/disk":
                set(device.getJSONArray("storage"), "index", form.get("diskIndex"), "formattingRate", 100);
                return ok(null);
            case "/api/device/format/status":
                return ok(new JSONObject(map("storageStatus", device.getJSONArray("storage"))));
            case "/api/message/unreadCount":
                JSONArray list = "2".equals(form.get("type")) ? filter(leaveMessages, "status", "0") : filter(alarms, "isRead", "0");
                return ok(new JSONObject(map("unreadCount", filter(list, "deviceSerial", serial).length())));
            case "/api/message/leaves/get":
                return ok(page(filter(leaveMessages, "deviceSerial", serial), form));
            case "/api/cloud/files/get":
            case "/api/sdk/device/local/video":
            case "/api/lapp/video/by/time":
                return ok(device.getJSONArray("records"));
            case "/api/lapp/video/by/id":
                JSONArray found = filter(device.getJSONArray("records"), "alarmId", form.get("alarmId"));
                return found.length() == 0 ? envelope(DEVICE_NOT_EXIST, "record not found", null) : ok(found.get(0));
            case "/api/lapp/ddns/setDomain":
                device.put("domain", form.get("domain"));
                return ok(null);
            case "/api/lapp/ddns/share":
                device.put("shared", form.get("account"));
                return ok(null);
            case "/api/lapp/ddns/mode/setAutomatic":
                device.put("ddnsMode", 0);
                return ok(null);
            case "/api/lapp/ddns/mode/setManual":
                device.put("ddnsMode", 1).put("cmdPort", form.get("cmdPort")).put("httpPort", form.get("httpPort"));
                return ok(null);
            default:
                return envelope(404, "no such api: " + path, null);
        }
    }

    private String refreshTokenOf(String accessToken) {
        for (Map.Entry<String, String> entry : refreshTokens.entrySet()) {
            if (entry.getValue().equals(accessToken)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private JSONArray publicDevices() throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject device : devices.values()) {
            list.put(publicDevice(device));
        }
        return list;
    }

    /** The device without its verify code. */
    private static JSONObject publicDevice(JSONObject device) throws JSONException {
        JSONObject copy = new JSONObject(device.toString());
        copy.remove("validateCode");
        return copy;
    }

    private static JSONObject camera(JSONObject device) throws JSONException {
        return new JSONObject(map("deviceSerial", device.get("deviceSerial"), "cameraNo", 1, "videoLevel", device.get("videoLevel"),
                "videoQualityInfos", new JSONArray(Arrays.asList(0, 1, 2))));
    }

    private static JSONObject ddnsOf(JSONObject device) throws JSONException {
        return new JSONObject(map("deviceSerial", device.get("deviceSerial"), "domain", device.get("domain"), "mode", device.get("ddnsMode")));
    }

    private static JSONObject errorInfo(int code) throws JSONException {
        return new JSONObject(map("detailCode", code, "description", code == TOKEN_INVALID ? "accessToken expired or invalid" : "device not found"));
    }

    private static JSONArray page(JSONArray all, Map<String, String> form) throws JSONException {
        int size = Integer.parseInt(form.get("pageSize"));
        JSONArray page = new JSONArray();
        for (int i = Integer.parseInt(form.get("pageStart")) * size; i < all.length() && page.length() < size; i++) {
            page.put(all.get(i));
        }
        return page;
    }

    /** Items whose key equals value; a null value matches all. */
    private static JSONArray filter(JSONArray items, String key, String value) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (value == null || value.equals(items.getJSONObject(i).optString(key))) {
                found.put(items.get(i));
            }
        }
        return found;
    }

    private static void remove(JSONArray items, String key, String commaIds) throws JSONException {
        List<String> ids = Arrays.asList(commaIds.split(","));
        for (int i = items.length() - 1; i >= 0; i--) {
            if (ids.contains(items.getJSONObject(i).optString(key))) {
                items.remove(i);
            }
        }
    }

    private static void set(JSONArray items, String key, String commaIds, String field, int value) throws JSONException {
        List<String> ids = Arrays.asList(commaIds.split(","));
        for (int i = 0; i < items.length(); i++) {
            if (ids.contains(items.getJSONObject(i).optString(key))) {
                items.getJSONObject(i).put(field, value);
            }
        }
    }

    private static JSONObject ok(Object data) throws JSONException {
        return envelope(200, "Operation succeeded", data);
    }

    private static JSONObject envelope(int code, String msg, Object data) {
        return new JSONObject(map("code", code, "msg", msg, "data", data == null ? JSONObject.NULL : data));
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
