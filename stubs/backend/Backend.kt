// Stands in for the app's backend (https://www.appbackend.example and its node hosts), reached on
// loopback through Loopback.kt: POST /da answers every action that CallApiTask sends, /up takes
// CallApiUploadTask's multipart report upload, /sl takes CallApiGetTask's timing log and /img/
// draws the offer and house-ad images. Every reply is computed from the request and the in-memory
// Store (seeded from data.json beside this file). Codes: 1 success, -70 unknown token, -2 e-mail
// taken, -1 wrong login or wrong code, -85 bad word, -84 login leaves a balance behind, -3 upload
// too large, -4 not found.
package backend

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream
import javax.imageio.ImageIO

object Backend {
    var store = Store(); private set
    /** When the last /da call came in (ms), so a host can tell the app has settled. */
    @Volatile var lastCall = 0L
    private val paths = listOf("/da", "/up", "/sl", "/img/")

    /** Starts with an empty store; stop() ends serving. */
    fun start() {
        store = Store()
        Loopback.add("/da") { lastCall = System.currentTimeMillis(); Loopback.json(call(Loopback.fields(it.requestBody.readBytes().toString(Charsets.UTF_8)))) }
        Loopback.add("/up") { Loopback.json(upload(it)) }
        Loopback.add("/sl") { synchronized(store) { store.timings += it.requestURI.rawQuery ?: "" }; Triple(200, "text/plain", "ok".toByteArray()) }
        Loopback.add("/img/") { Triple(200, "image/png", image(it.requestURI.path)) }
    }

    fun stop() = paths.forEach(Loopback::remove)

    /** Seeds a device account (e.g. a referrer of the user); its referral code is `code`. */
    fun addAccount(nick: String, device: String = "seed-$nick"): Store.Account = synchronized(store) { store.create(device, nick) }

    fun reply(code: Int, data: Any? = null) = JSONObject().put("code", code).apply { if (data != null) put("data", data) }

    fun call(f: Map<String, String>): JSONObject = synchronized(store) {
        val s = store
        when (val action = f["action"]) {
            "getNode", "createDummyAccount", "createAccountWithId", "loginWithId", "loginWithGoogle", "pre" -> account(s, action, f)
            else -> {
                val a = s.byToken(f["t"]) ?: return reply(-70)
                when (action) {
                    "pr", "sni", "fbt", "lua", "imp", "upp" -> user(s, a, action, f)
                    "ba", "of", "re", "db", "dbs", "hi" -> earn(s, a, action, f)
                    "micTadd", "micTget", "micTgetTaskDef", "micTdiscard", "micTActive", "tcom", "dtc", "trep", "rrep" -> tasks(s, a, action, f)
                    "refco", "refsa", "ri", "rl", "rrl", "rd" -> referral(s, a, action, f)
                    "grr", "rop", "rme", "rco", "arr" -> redeem(s, a, action, f)
                    "bad" -> reply(1, s.data.getJSONObject("ads").optJSONArray(f["bId"]) ?: JSONArray())
                    else -> reply(-1)
                }
            }
        }
    }

    private fun session(s: Store, a: Store.Account) = JSONObject().put("token", a.token).put("userId", "${a.id}").put("nick", a.nick)
        .put("isPappa", 0).put("balance", s.num(a.balance)).put("node", s.data.getString("node"))

    private fun badword(s: Store, nick: String?) = s.data.getJSONArray("badwords").let { b -> (0 until b.length()).map { b.getString(it) } }
        .firstOrNull { nick != null && nick.contains(it, true) }

    private fun account(s: Store, action: String, f: Map<String, String>): JSONObject = when (action) {
        "getNode" -> reply(1, JSONObject().put("node", s.data.getString("node")))
        "createDummyAccount" -> {
            val device = f["n"].takeUnless { it == "" || it == "null" }
            val old = s.accounts.firstOrNull { device != null && it.device == device }
            val a = old ?: s.create(device ?: "")
            // an account with a login must log in again: its session is not handed out
            reply(1, session(s, a).apply { if (a.type != 0) put("token", "") }.put("profile", s.profile()).put("ir", s.data.getInt("ir"))
                .put("hasReferrer", if (a.referrer != null) 1 else 0)
                .put("user", JSONObject().put("newUser", if (old == null) 1 else 0).put("type", a.type).put("email", a.email)))
        }
        "createAccountWithId" -> {
            val bad = badword(s, f["n"])
            when {
                s.byEmail(f["e"]) != null -> reply(-2)
                bad != null -> reply(-85, JSONObject().put("badword", bad))
                else -> {
                    val a = s.accounts.firstOrNull { it.device == f["uid"] && it.type == 0 } ?: s.create(f["uid"] ?: "", f["n"].takeUnless { it.isNullOrEmpty() })
                    a.email = f["e"] ?: ""; a.password = f["p"] ?: ""; a.type = 1
                    if (!f["n"].isNullOrEmpty()) a.nick = f["n"]!!
                    reply(1, session(s, a))
                }
            }
        }
        "loginWithId" -> {
            val a = s.byEmail(f["e"])
            val current = s.accounts.firstOrNull { "${it.id}" == f["uid"] }
            when {
                a == null || a.password != f["p"] -> reply(-1)
                current != null && current != a && current.balance > 0 -> reply(-84, session(s, a))
                else -> reply(1, session(s, a))
            }
        }
        "loginWithGoogle" -> {
            // the server auth code stands for Google's word on the e-mail; the token is the device's
            // session, empty when the launch asks a Google account to log in again
            val a = s.byToken(f["t"])
            val other = s.byEmail(f["e"])
            when {
                f["sc"].isNullOrEmpty() || f["sc"] == "null" -> reply(-1)
                a == null -> if (other == null) reply(-70) else reply(1, google(s, other, 1, f))
                other == null -> { a.email = f["e"]!!; a.type = 10; a.token = s.newToken(); reply(1, google(s, a, 1, f)) }
                other == a -> reply(1, google(s, a, 2, f))
                else -> reply(1, google(s, other, 3, f))
            }
        }
        else -> reply(1, JSONObject().put("found", if (s.byEmail(f["e"]) != null) 1 else 0).put("email", f["e"]))  // "pre"
    }

    private fun google(s: Store, a: Store.Account, res: Int, f: Map<String, String>) = JSONObject().put("token", a.token).put("res", res)
        .put("e", f["e"]).put("d", f["d"]).put("isPappa", 0).put("b", s.num(a.balance))

    private fun user(s: Store, a: Store.Account, action: String, f: Map<String, String>): JSONObject {
        when (action) {
            "pr" -> return if (a.email == "") reply(-8) else reply(1, JSONObject().put("email", a.email))
            "sni" -> {
                val n = f["n"]?.trim() ?: ""
                val bad = badword(s, n)
                if (bad != null) return reply(-85, JSONObject().put("badword", bad))
                val taken = n == "" || s.accounts.any { it != a && it.nick.equals(n, true) }
                if (!taken) a.nick = n
                return reply(1, JSONObject().put("error", if (taken) -1 else 0).put("nick", n))
            }
            "fbt" -> if (s.fbtCode == 1) a.fbt = f["fbt"] ?: "" else return reply(s.fbtCode)
            else -> a.log += "$action $f"
        }
        return reply(1)
    }

    private fun earn(s: Store, a: Store.Account, action: String, f: Map<String, String>): JSONObject = when (action) {
        "ba" -> {
            val country = f["c"]?.takeUnless { it == "" || it == "vpn" } ?: s.data.getString("country")
            reply(1, JSONObject().put("balance", s.num(a.balance)).put("tasks", s.array(a.tasks.filter { it.getInt("status") < 90 }))
                .put("profile", s.profile()).put("ir", s.data.getInt("ir")).put("rc", 1 + a.history.count { it.getInt("type") == 3 } / 5)
                .put("fbNeeded", if (a.fbt == "") 1 else 0).put("vpn", if (f["c"] == "vpn") 1 else 0).put("country", country)
                .apply { a.newReward?.let { put("newReward", it) }; a.newReward = null })
        }
        "of" -> {
            val done = a.tasks.filter { it.getInt("status") >= 90 }.map { it.getString("taskId") }
            val all = s.offers().filter { it.optInt("instant") == 1 || it.getString("id") !in done }
            var list = all.filter { o -> f["ff"].isNullOrEmpty() || inCat(o, f["ff"]!!) }
            list = when (f["sf"]) {
                "reward" -> list.sortedBy { it.getDouble("reward") }
                "anchor" -> list.sortedBy { it.getString("anchor") }
                else -> list.sortedByDescending { it.optInt("priority") }
            }
            if (f["so"] == "1") list = list.reversed()
            val skip = f["skip"]?.toIntOrNull() ?: 0; val count = f["count"]?.toIntOrNull() ?: 10
            val cats = s.data.getJSONArray("categories"); val version = s.data.getInt("categoryVersion")
            val cat = JSONObject().put("0", all.size).put("1", done.size)
            for (i in 0 until cats.length()) { val id = cats.getJSONObject(i).getInt("id"); cat.put("$id", all.count { inCat(it, "$id") }) }
            reply(1, JSONObject().put("vpn", if (f["c"] == "vpn") 1 else 0).put("size", list.size).put("more", skip + count < list.size)
                .put("dailybonus", s.dailyBonus(a)).put("cat", cat).put("offers", s.array(list.drop(skip).take(count)))
                .apply { if ((f["cv"]?.toIntOrNull() ?: 0) < version) put("oc", cats).put("ocv", version) })
        }
        "re" -> {
            val amount = f["amount"]?.toDoubleOrNull()
            if (amount == null || amount <= 0) reply(-1) else {
                s.credit(a, amount, 4, "Video reward")
                reply(1, JSONObject().put("balance", s.num(a.balance)).put("amount", s.num(amount)))
            }
        }
        "db" -> {
            val am = s.data.getJSONObject("dailyBonus").getDouble("amount")
            val ok = a.bonusLeft > 0
            if (ok) { a.bonusLeft--; s.credit(a, am, 2, "Daily bonus") }
            reply(1).put("result", if (ok) 1 else 0).put("am", s.num(am)).put("balance", s.num(a.balance))
        }
        "dbs" -> reply(1, JSONObject().put("dailybonus", s.dailyBonus(a)))
        else -> {  // "hi": history of one type ("1" also takes daily bonuses), 20 from start s
            val type = f["f"] ?: ""
            val list = a.history.filter { type == "" || "${it.getInt("type")}" == type || (type == "1" && it.getInt("type") == 2) }
            reply(1, s.array(list.drop(f["s"]?.toIntOrNull() ?: 0).take(20)))
        }
    }

    private fun inCat(o: JSONObject, id: String) = o.optJSONArray("cat")?.let { c -> (0 until c.length()).any { "${c.get(it)}" == id } } == true

    private fun pack(json: String): String {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(json.toByteArray()) }
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun tasks(s: Store, a: Store.Account, action: String, f: Map<String, String>): JSONObject {
        val task = a.tasks.firstOrNull { it.getString("taskId") == (f["taskId"] ?: f["tid"]) }
        return when (action) {
            "micTadd" -> {
                val o = s.offer(f["taskId"]) ?: return reply(-4)
                if (task == null) a.tasks += JSONObject().put("taskId", f["taskId"]).put("netId", f["netId"]).put("status", 1)
                    .put("transactId", f["transactId"]).put("added", s.date())
                val id = o.getString("id")
                reply(1, JSONObject().put("status", (task ?: a.tasks.last()).getInt("status")).put("taskId", if (id.length > 7) id else o.getString("netId") + id))
            }
            "micTget" -> reply(1, JSONObject().put("tasks", s.array(a.tasks.filter { f["status"] != "completed" || it.getInt("status") >= 90 })))
            "micTgetTaskDef" -> s.offer(f["tid"])?.let { reply(1, pack(it.toString())) } ?: reply(-4)
            "micTActive" -> {
                a.log += "$action ${f["taskId"]}"
                val o = s.offer(f["taskId"])
                reply(1, JSONObject().put("result", if (o == null) 9 else if (task != null) 1 else 2).put("status", task?.getInt("status") ?: 0).put("task", o))
            }
            "trep", "rrep" -> { a.log += "$action $f"; reply(1) }
            else -> when {
                task == null -> reply(-4)
                action == "micTdiscard" -> { a.tasks.remove(task); reply(1) }
                action == "tcom" -> { task.put("status", 5); reply(1, "ok") }
                task.getInt("status") >= 90 -> reply(-4)
                else -> {  // "dtc": completed, the offer's reward is paid
                    val o = s.offer(task.getString("taskId"))
                    task.put("status", 90).put("done", s.date())
                    s.credit(a, o?.getDouble("reward") ?: f["amount"]?.toDoubleOrNull() ?: 0.0, 3, o?.getString("anchor") ?: "Task", o?.optString("icon") ?: "")
                    reply(1, JSONObject().put("balance", s.num(a.balance)))
                }
            }
        }
    }

    private fun referral(s: Store, a: Store.Account, action: String, f: Map<String, String>): JSONObject {
        val children = s.accounts.filter { it.referrer == a }
        val l = f["l"]?.toIntOrNull() ?: 0
        return when (action) {
            "refco" -> reply(1, JSONObject().put("rcode", a.code).put("referrer", a.referrer?.code ?: "none").put("referrer_nick", a.referrer?.nick ?: ""))
            "refsa" -> {
                val ref = f["ref"]?.trim() ?: ""
                // an install-referrer text carries the code as one of its fields
                val code = if ('=' in ref) Loopback.fields(ref).values.firstOrNull { v -> s.accounts.any { it.code.equals(v, true) } } ?: return reply(-66) else ref
                val r = s.accounts.firstOrNull { it.code.equals(code, true) }
                var up = r
                while (up != null && up != a) up = up.referrer
                when {
                    !Regex("[A-Za-z]+[0-9]+").matches(code) -> reply(-1)
                    a.referrer != null -> reply(-66)
                    r == null -> reply(-4)
                    r == a -> reply(-7)
                    up == a -> reply(-9)
                    else -> {
                        a.referrer = r
                        val bonus = s.data.getDouble("referralSignupBonus")
                        s.credit(a, bonus, 24, "Referral bonus", share = false)
                        reply(1, JSONObject().put("newReward", JSONObject().put("name", "Referral bonus").put("payout", s.num(bonus))))
                    }
                }
            }
            "ri" -> reply(1, JSONObject().put("c", children.size)
                .put("d", s.num(a.rewards.filter { it.getLong("time") > System.currentTimeMillis() - 86_400_000 }.sumOf { it.getDouble("amount") }))
                .put("li", s.num(a.rewards.sumOf { it.getDouble("amount") })))
            "rl" -> {
                val page = children.filter { it.id > l }.take(100)
                reply(1, JSONObject().put("more", if (l > 0) 1 else 0).put("li", page.lastOrNull()?.id ?: l).put("r", s.array(page.map { c ->
                    val got = a.rewards.filter { it.getInt("c") == c.id }
                    JSONObject().put("pic", "").put("n", c.nick).put("d", s.date(c.joined)).put("re", got.firstOrNull()?.getString("rDate") ?: "")
                        .put("cnt", got.size).put("sum", s.num(got.sumOf { it.getDouble("amount") })).put("c", c.id)
                })))
            }
            "rrl" -> {
                val window = (f["h"]?.toLongOrNull() ?: 0) * 3_600_000
                val page = a.rewards.filter { window == 0L || it.getLong("time") > System.currentTimeMillis() - window }.drop(l).take(100)
                reply(1, JSONObject().put("rewards", s.array(page)).put("lr", l + page.size).put("more", if (l > 0) 1 else 0))
            }
            else -> {  // "rd": what one referral brought
                val got = a.rewards.filter { "${it.getInt("c")}" == f["cuid"] }
                reply(1, s.array(listOf(JSONObject().put("cnt", got.size).put("sm", s.num(got.sumOf { it.getDouble("amount") })))))
            }
        }
    }

    private fun redeem(s: Store, a: Store.Account, action: String, f: Map<String, String>): JSONObject {
        val r = s.data.getJSONObject("redeem")
        val methods = r.getJSONArray("methods")
        // 1..4 are pending; 50..59 wait for the user to check the transfer (the app shows its buttons)
        val open = a.redeems.filter { it.getInt("status").let { st -> st in 1..4 || st in 50..59 } }
        // an action sent with a "ver" below the data's minimum needs a newer app
        val update = "${(f["ver"]?.toIntOrNull() ?: Int.MAX_VALUE) < r.getInt("minVer")}"
        return when (action) {
            "grr" -> reply(1, JSONObject().put("redeemRequests", s.array(a.redeems)))
            "rme" -> if (open.isNotEmpty()) reply(2, JSONObject().put("redeemRequests", s.array(open)))
                     else reply(1, JSONObject().put("update", update).put("methods", methods))
            "rop" -> {
                val m = (0 until methods.length()).map { methods.getJSONObject(it) }.firstOrNull { "${it.getInt("i")}" == f["rt"] } ?: return reply(-4)
                val amounts = r.getJSONArray("amounts")
                reply(1, JSONObject().put("update", update).put("options", s.array((0 until amounts.length()).map { amounts.getInt(it) }
                    .filter { it >= m.getInt("m") }.map { JSONObject().put("t", m.getInt("i")).put("am", it).put("bs", it * m.getInt("p") / 100) })))
            }
            "rco" -> {
                val q = a.redeems.firstOrNull { "${it.getInt("id")}" == f["rid"] } ?: return reply(-4)
                if (q.getInt("status") in 1..4) { q.put("status", 21).put("message", "Cancelled"); a.balance += q.getDouble("amount") }
                reply(1, JSONObject().put("redeemRequest", s.array(listOf(q))))
            }
            else -> {  // "arr"
                val amount = f["sa"]?.toDoubleOrNull() ?: 0.0
                val error = when {
                    open.isNotEmpty() -> "open request"
                    amount <= 0 || amount > a.balance -> "balance"
                    (0 until methods.length()).none { "${methods.getJSONObject(it).getInt("i")}" == f["tt"] } -> "method"
                    else -> null
                }
                if (error != null) return reply(1, JSONObject().put("error", error))
                a.balance -= amount
                s.newRedeem(a, JSONObject().put("transferType", f["tt"]).put("amount", s.num(amount)).put("bonus", f["ba"])
                    .put("dollarAmount", f["da"]).put("address", f["ad"]))
                reply(1, JSONObject().put("redeemRequests", s.array(a.redeems)))
            }
        }
    }

    /** multipart/form-data: token, taskId, netId, rId and the file, whose size must be within the profile's "mfs". */
    private fun upload(ex: HttpExchange): JSONObject = synchronized(store) {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val parts = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1).split(boundary).filter { "\r\n\r\n" in it }
        val fields = parts.associate { p -> Regex("name=\"([^\"]*)\"").find(p)!!.groupValues[1] to p.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
        val a = store.byToken(fields["token"]) ?: return reply(-70)
        val size = fields["file"]?.length ?: return reply(-4)
        if (size > store.profile().getInt("mfs")) return reply(-3)
        a.log += "upload rId=${fields["rId"]} taskId=${fields["taskId"]} netId=${fields["netId"]} bytes=$size"
        reply(1)
    }

    /** A square of a colour chosen by the image's name. */
    private fun image(path: String): ByteArray {
        val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(path.hashCode() or 0x404040); fillRect(0, 0, 96, 96); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
