// The in-memory state of the backend stand-in (Backend.kt): accounts with their tokens, nicknames,
// balances, tasks, history, referral rewards and redeem requests, plus the data file it ships
// (data.json beside this file: profile, offers and task definitions, categories, house ads,
// redeem methods).
package backend

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class Store {
    val data = JSONObject(File(System.getProperty("user.dir"), "stubs/backend/data.json").readText())

    class Account(val id: Int, var token: String, var device: String, var nick: String) {
        var email = ""; var password = ""; var type = 0   // 0 device, 1 e-mail and password, 10 Google
        var balance = 0.0; var fbt = ""; var referrer: Account? = null; var bonusLeft = 0
        var newReward: JSONObject? = null                    // told once, in the next "ba"
        val code get() = "CB$id"                             // referral code
        val tasks = mutableListOf<JSONObject>()              // {taskId, netId, status (1 started, 5 checking, 90 paid), transactId, added}
        val history = mutableListOf<JSONObject>()            // {type, level_completed, anchor, icon, rname, amount, rDate}
        val rewards = mutableListOf<JSONObject>()            // earned from referrals: {type, nick, c, level_completed, icon, amount, rDate, time}
        val redeems = mutableListOf<JSONObject>()            // {id, status, message, transferType, requestDate, amount, ...}
        val log = mutableListOf<String>()                    // lua, imp, fbt, micTActive, reports, uploads
        val joined = System.currentTimeMillis()
    }

    val accounts = mutableListOf<Account>()
    val timings = mutableListOf<String>()
    var fbtCode = 1                                          // what "fbt" answers: 1 keeps the push token, any other refuses it
    private var nextRedeem = 5001

    fun byToken(t: String?) = accounts.firstOrNull { it.token == t }
    fun byEmail(e: String?) = accounts.firstOrNull { e != null && e != "" && it.email.equals(e, true) }
    fun newToken() = UUID.randomUUID().toString().replace("-", "")
    fun date(ms: Long = System.currentTimeMillis()): String = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(ms))

    /** A new device account with the sign-up bonus on its balance and in its history. */
    fun create(device: String, nick: String? = null): Account {
        val id = 1001 + accounts.size
        val a = Account(id, newToken(), device, nick ?: data.getString("nickPrefix") + id)
        a.bonusLeft = data.getJSONObject("dailyBonus").getInt("total")
        accounts += a
        credit(a, data.getDouble("signupBonus"), 1, "Registration bonus", share = false)
        return a
    }

    /** Adds [amount] to the balance and history; a share goes to the referrer as a referral reward. */
    fun credit(a: Account, amount: Double, type: Int, name: String, icon: String = "", level: Int = 0, share: Boolean = true) {
        a.balance += amount
        a.history.add(0, JSONObject().put("type", type).put("level_completed", level).put("anchor", name).put("icon", icon)
            .put("rname", name).put("amount", num(amount)).put("rDate", date()))
        val r = a.referrer ?: return
        if (!share) return
        val part = amount * data.getDouble("referralPercent") / 100
        r.balance += part
        r.rewards.add(0, JSONObject().put("type", when (type) { 3 -> 40; 4 -> 35; else -> 5 }).put("nick", a.nick).put("c", a.id).put("level_completed", level).put("icon", icon)
            .put("amount", num(part)).put("rDate", date()).put("time", System.currentTimeMillis()))
        r.history.add(0, JSONObject().put("type", 5).put("level_completed", 0).put("anchor", a.nick).put("icon", "")
            .put("rname", "Referral reward").put("amount", num(part)).put("rDate", date()))
    }

    fun offers(): List<JSONObject> = data.getJSONArray("offers").let { o -> (0 until o.length()).map { o.getJSONObject(it) } }
    fun offer(id: String?) = offers().firstOrNull { it.optString("id") == id }

    /** The profile object every account gets ("m" is required by AccountUtil.updateProfile). */
    fun profile(): JSONObject = data.getJSONObject("profile")

    fun dailyBonus(a: Account) = JSONObject().put("amount", num(data.getJSONObject("dailyBonus").getDouble("amount")))
        .put("remaining", a.bonusLeft).put("total", data.getJSONObject("dailyBonus").getInt("total"))

    fun newRedeem(a: Account, fields: JSONObject): JSONObject =
        fields.put("id", nextRedeem++).put("status", 1).put("message", "Received").put("requestDate", date()).also { a.redeems.add(0, it) }

    /** A whole number stays whole in JSON ("150", not "150.0"), as the app shows it. */
    fun num(d: Double): Number = if (d == Math.floor(d) && !d.isInfinite()) d.toLong() else d

    fun array(l: List<Any>) = JSONArray().apply { l.forEach { put(it) } }
}
