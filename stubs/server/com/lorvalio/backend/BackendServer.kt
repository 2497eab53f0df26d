// Stand-in for the residential backend that MemberApi and DeviceApi call (a server that commands the
// community's doors, which is not reached here): a loopback HTTP server that keeps users, scenes,
// houses, members, visitors, meetings, notices, devices, door openings, cars, avatars and faces in
// memory, seeded with one user's phone, two scenes with their houses, a few devices and notices, and
// answers every endpoint from that state. Runs and tests point ApiClient.baseUrl at url().
package com.lorvalio.backend

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

class BackendServer {

    class User(val phone: String, var username: String?, val qrCode: String, var cardNo: String? = null)
    class Opening(val devId: String, val phone: String, val time: Long)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val ids = AtomicInteger(100)

    val users = linkedMapOf("13800138000" to User("13800138000", "张三", "QR-13800138000"))
    val smsCodes = mutableMapOf<String, String>()
    val tokens = mutableMapOf<String, String>()
    val scenes = mutableListOf(
        JSONObject().put("id", "s1").put("name", "青松小区").put("address", "青松路1号").put("longitude", "120.1551").put("latitude", "30.2741").put("type", "1"),
        JSONObject().put("id", "s2").put("name", "创新园区").put("address", "创新大道8号").put("longitude", "120.2101").put("latitude", "30.2084").put("type", "4")
    )
    val houseLinks = mutableMapOf(
        "s1" to mutableListOf(houseLink("hl1", "h1", "1栋1单元101", "1"), houseLink("hl2", "h2", "2栋1单元202", "2")),
        "s2" to mutableListOf(houseLink("hl3", "h3", "A座501", "3"))
    )
    val members = mutableMapOf(
        "h1" to mutableListOf(JSONObject().put("id", "m1").put("houseId", "h1").put("name", "张三").put("phone", "13800138000").put("type", "1")
            .put("houseLocationName", "1栋1单元101").put("enableInviteVisitor", "1").put("enableInviteCar", "1").put("enableRemoteOpen", "1"))
    )
    val visitors = mutableMapOf<String, MutableList<JSONObject>>()
    val conferences = mutableMapOf<String, MutableList<JSONObject>>()
    val notices = mutableMapOf(
        "s1" to (1..12).map { JSONObject().put("title", "通知$it").put("content", "第${it}条社区通知").put("createTime", "2026-12-%02d 09:00:00".format(it)) }.toMutableList(),
        "s2" to mutableListOf(JSONObject().put("title", "园区通知").put("content", "园区门禁升级").put("createTime", "2026-12-01 09:00:00"))
    )
    val devices = mutableMapOf(
        "s1" to mutableListOf(device("d1", "东门", "青松小区", "door-east", null), device("d2", "北门", "青松小区", "door-north", "CAM0001")),
        "s2" to mutableListOf(device("d3", "园区大门", "创新园区", "door-park", null))
    )
    val openings = mutableListOf<Opening>()
    val cars = mutableMapOf(
        "s1" to mutableListOf(JSONObject().put("id", "c1").put("carNo", "浙A12345").put("status", "1"), JSONObject().put("id", "c2").put("carNo", "浙B54321").put("status", "1"))
    )
    val avatars = mutableMapOf<String, ByteArray>()
    val faces = mutableMapOf<String, ByteArray>()
    val confirmedLogins = mutableListOf<Pair<String, String>>()

    /** A test's own switch: while set, every request is answered with this status (200: success with no data). */
    @Volatile var forcedStatus: Int? = null

    init {
        server.createContext("/") { exchange ->
            val reply = forcedStatus?.let { if (it == 200) ok(null) else fail(it, "服务器错误") } ?: try {
                route(exchange)
            } catch (e: Exception) {
                Reply(500, error(500, e.toString()))
            }
            exchange.responseHeaders.add("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong())
            exchange.responseBody.use { it.write(reply.body) }
        }
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** The base URL that ApiClient.baseUrl takes. */
    fun url(): String = "http://127.0.0.1:${server.address.port}/"

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

    private fun ok(data: Any?) = Reply(200, JSONObject().put("code", 200).put("message", "success").put("data", data ?: JSONObject.NULL).toString().toByteArray())
    private fun error(code: Int, message: String) = JSONObject().put("code", code).put("message", message).toString().toByteArray()
    private fun fail(code: Int, message: String) = Reply(code, error(code, message))
    private fun png(bytes: ByteArray) = Reply(200, bytes, "image/png")

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .map { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        fun q(name: String) = query.firstOrNull { it.first == name }?.second
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        fun json() = JSONObject(body)
        val method = exchange.requestMethod
        if (path.take(2) == listOf("api", "auth")) return auth(path[2], q("phone"), body)
        val phone = tokens[exchange.requestHeaders.getFirst("token")] ?: return fail(401, "登录已过期,请重新登录")
        val user = users.getValue(phone)
        val scene = if (path.getOrNull(1) == "scences" && path.size > 2) path[2] else ""
        return when {
            path == listOf("api", "user", "info") && method == "GET" -> ok(userJson(user, phone))
            path == listOf("api", "user", "info") -> {
                json().let { user.username = it.optString("name"); user.cardNo = it.optString("cardNo") }
                ok(null)
            }
            path == listOf("api", "user", "avatar") && method == "GET" -> avatars[phone]?.let { png(it) } ?: fail(404, "未上传头像")
            path == listOf("api", "user", "avatar") -> { avatars[phone] = Base64.getMimeDecoder().decode(json().getString("avatar")); ok(null) }
            path == listOf("api", "user", "face") && method == "GET" -> faces[phone]?.let { png(it) } ?: fail(404, "未采集人脸")
            path == listOf("api", "user", "face") -> { faces[phone] = Base64.getMimeDecoder().decode(json().getString("face")); ok(null) }
            path == listOf("api", "scences") -> ok(JSONArray(scenes))
            scenes.none { it.getString("id") == scene } && path.getOrNull(1) == "scences" -> fail(404, "场景不存在")
            path.size == 4 && path[3] == "type" -> ok(scenes.first { it.getString("id") == scene }.getString("type"))
            path.size == 4 && path[3] == "invite" -> ok(JSONObject().put("enableInviteVisitor",
                if (houseLinks[scene].orEmpty().any { it.optString("enableInviteVisitor") == "1" }) "1" else "0"))
            path.size == 4 && path[3] == "login-confirm" -> {
                val code = q("qrCode")
                if (code.isNullOrEmpty()) fail(400, "二维码无效") else { confirmedLogins += scene to code; ok("ok") }
            }
            path.size == 4 && path[3] == "houses" -> {
                val types = query.filter { it.first == "types" }.map { it.second }
                ok(JSONArray(houseLinks[scene].orEmpty().filter { types.isEmpty() || it.getString("type") in types }))
            }
            path.size == 6 && path[3] == "houses" && path[5] == "members" -> ok(JSONArray(members[path[4]].orEmpty()))
            path.size == 4 && path[3] == "members" && method == "POST" -> {
                val m = json()
                val houseId = m.optString("houseId")
                if (houseLinks[scene].orEmpty().none { it.getString("houseId") == houseId }) return fail(400, "请选择房屋")
                members.getOrPut(houseId) { mutableListOf() } += m.put("id", "m${ids.incrementAndGet()}")
                    .put("houseLocationName", houseLinks.getValue(scene).first { it.getString("houseId") == houseId }.getJSONObject("houseDetail").getString("locationName"))
                ok(null)
            }
            path.size == 4 && path[3] == "members" -> {
                val m = json()
                val member = members.values.flatten().firstOrNull { it.getString("id") == m.optString("usrHouseLinkId") } ?: return fail(404, "成员不存在")
                listOf("enableInviteVisitor", "enableInviteCar", "enableRemoteOpen").forEach { member.put(it, m.optString(it)) }
                ok(null)
            }
            path.size == 5 && path[3] == "members" ->
                if (members.values.any { list -> list.removeIf { it.getString("id") == path[4] } }) ok(null) else fail(404, "成员不存在")
            path.size == 4 && path[3] == "notices" -> ok(page(notices[scene].orEmpty(), q("page"), q("size")))
            path.size == 4 && path[3] == "visitors" && method == "POST" -> {
                val v = json()
                val id = "v${ids.incrementAndGet()}"
                // An invite for several houses names them by comma ("h1,h2"): each id's house is named.
                val houses = v.optString("houseId").split(',').mapNotNull { id -> houseLinks[scene].orEmpty().firstOrNull { it.getString("houseId") == id } }
                v.put("id", id).put("visitQrCode", "VISIT-$id-${UUID.randomUUID().toString().take(8)}").put("createTime", now())
                    .put("houseLocationName", houses.joinToString(",") { it.getJSONObject("houseDetail").getString("locationName") })
                visitors.getOrPut(scene) { mutableListOf() }.add(0, v)
                ok(v)
            }
            path.size == 4 && path[3] == "visitors" -> ok(page(visitors[scene].orEmpty(), q("page"), q("size")))
            path.size == 4 && path[3] == "conferences" && method == "POST" -> {
                val c = json()
                val id = "cf${ids.incrementAndGet()}"
                val record = JSONObject().put("id", id).put("title", c.optString("title")).put("startDate", c.optString("startDate"))
                    .put("validDate", c.optString("validDate")).put("address", c.optString("address")).put("devIds", c.optString("officeId"))
                    .put("peopleNum", c.optInt("planPerson").toString()).put("createTime", now()).put("createUserName", user.username)
                conferences.getOrPut(scene) { mutableListOf() }.add(0, record)
                ok(record)
            }
            path.size == 4 && path[3] == "conferences" -> ok(page(conferences[scene].orEmpty(), q("page"), q("size")))
            path.size == 4 && path[3] == "devices" -> ok(JSONArray(devices[scene].orEmpty()))
            path.size == 4 && path[3] == "cars" && method == "POST" -> {
                val c = json()
                val plate = c.optString("carNo")
                if (plate.isEmpty()) return fail(400, "请填写车牌号")
                if (cars[scene].orEmpty().any { it.getString("carNo") == plate }) return fail(400, "车辆已存在")
                cars.getOrPut(scene) { mutableListOf() } += JSONObject().put("id", "c${ids.incrementAndGet()}").put("carNo", plate)
                    .put("status", "1").put("scenceUserId", c.optString("scenceUserId"))
                ok(null)
            }
            path.size == 4 && path[3] == "cars" -> ok(JSONArray(cars[scene].orEmpty()))
            path.size == 5 && path[3] == "cars" ->
                if (cars[scene]?.removeIf { it.getString("id") == path[4] } == true) ok(null) else fail(404, "车辆不存在")
            path.size == 4 && path[1] == "devices" && path[3] == "open" -> {
                if (devices.values.flatten().none { it.getString("id") == path[2] }) return fail(404, "设备不存在")
                // The opening is only appended to openings with the caller's phone and the current
                // time; no door is commanded, whereas the backend behind this API opens the door.
                openings += Opening(path[2], phone, System.currentTimeMillis())
                ok(null)
            }
            path.size == 4 && path[1] == "devices" && path[3] == "play-url" -> ok("rtmp://127.0.0.1/live/${path[2]}")
            path.size == 4 && path[1] == "devices" && path[2] == "sip" ->
                devices.values.flatten().firstOrNull { it.getString("sip") == path[3] }?.let { ok(it) } ?: fail(404, "设备不存在")
            path.size == 5 && path[1] == "devices" && path[4] == "avatar" ->
                if (devices.values.flatten().any { it.getString("sip") == path[3] }) png(qrPng("avatar:${path[3]}")) else fail(404, "设备不存在")
            path.size == 4 && path[1] == "conferences" && path[3] == "qrcode" ->
                if (conferences.values.flatten().any { it.getString("id") == path[2] }) png(qrPng("conference:${path[2]}")) else fail(404, "会议不存在")
            else -> fail(404, "未知接口")
        }
    }

    private fun auth(action: String, phone: String?, body: String): Reply = when (action) {
        "sms" -> if (phone == null || !phone.matches(Regex("^1[3-9]\\d{9}$"))) fail(400, "手机号格式错误") else {
            // The code only goes into smsCodes, where login compares it, and no message reaches
            // the phone; an SMS endpoint of the real backend exists to send that text.
            smsCodes[phone] = (100000 + (Math.random() * 900000).toInt()).toString()
            ok(null)
        }
        "login" -> {
            val json = JSONObject(body)
            val who = json.optString("phone")
            if (smsCodes[who] == null || smsCodes[who] != json.optString("authCode")) fail(400, "验证码错误") else {
                smsCodes.remove(who)
                val user = users.getOrPut(who) { User(who, null, "QR-$who") }
                val token = UUID.randomUUID().toString()
                tokens[token] = who
                ok(userJson(user, who, token))
            }
        }
        else -> fail(404, "未知接口")
    }

    private fun userJson(user: User, phone: String, token: String = tokens.entries.first { it.value == phone }.key) =
        JSONObject().put("phone", user.phone).put("qrCode", user.qrCode).put("username", user.username ?: JSONObject.NULL).put("token", token)
            .put("face", if (faces.containsKey(phone)) "face" else JSONObject.NULL)

    private fun page(all: List<JSONObject>, page: String?, size: String?): JSONObject {
        val p = page?.toLongOrNull()?.coerceAtLeast(1) ?: 1
        val s = size?.toLongOrNull()?.coerceAtLeast(1) ?: 10
        val pages = (all.size + s - 1) / s
        return JSONObject().put("current", p).put("pages", pages).put("size", s).put("total", all.size)
            .put("records", JSONArray(all.drop(((p - 1) * s).toInt()).take(s.toInt())))
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun qrPng(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120)
        val image = BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 120) for (y in 0 until 120) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun houseLink(id: String, houseId: String, name: String, type: String) = JSONObject().put("id", id).put("houseId", houseId)
        .put("type", type).put("enableInviteVisitor", "1").put("enableRemoteOpen", "1")
        .put("houseDetail", JSONObject().put("id", houseId).put("locationName", name))

    private fun device(id: String, name: String, sceneName: String, sip: String, camera: String?) = JSONObject()
        .put("id", id).put("devName", name).put("scenceName", sceneName).put("sip", sip).put("status", "1").put("inOut", "1")
        .put("cameraSerialNumber", camera ?: JSONObject.NULL).put("cameraToken", if (camera != null) "token-$camera" else JSONObject.NULL)
}
