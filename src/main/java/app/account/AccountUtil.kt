/*
 * Holds the signed-in user's profile and ad settings in one shared object. It fills them from a
 * server profile JSON and from the private "Login" preferences file, and hands them out through
 * getters and setters. updateProfile maps short JSON keys onto fields and turns arrays of numeric
 * network codes into banner and rewarded flags, with fallbacks where keys are missing. The save
 * and read helpers each open the "Login" preferences and commit at once, returning a success flag
 * or a default when anything throws. The token, server node and pappa flag are cached in memory,
 * loaded lazily from storage, and updated together with storage when saveLoginUser or
 * saveServerNode writes them.
 */
package app.account

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import app.country.CountryCode
import app.format.DeviceInfo
import prefs.PrefUtil
import com.ixmemex.coinbit.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * Single process-wide instance, reached through getInstance() or instance. Most profile fields live
 * here, but pappaFlag and userId are held in the companion object.
 */
class AccountUtil private constructor() {
    private var logTag: String = "CM_AccountUtil"
    /**
     * Set true only as the last step of updateProfile, so it stays false if that method throws
     * before finishing.
     */
    private var profileLoaded: Boolean = false
    private var primaryNetwork : Boolean = false
    private var rewardedPrimary : Boolean = false
    /**
     * An empty value means not yet read. loadNode then fills it from preferences, and
     * saveServerNode sets it along with the stored copy.
     */
    private var serverNode : String = ""
    private var username: String? = null

    // banner and rewarded network flags of profile
    private var bannerDefault: Boolean = false
    private var appLovinBanner: Boolean = false
    private var adColonyBanner: Boolean = false
    private var dackBanner: Boolean = false
    private var rewardedEnabled : Boolean = false
    private var rewardedFlagA : Boolean = false
    private var appLovinRewarded : Boolean = false
    private var adColonyRewarded : Boolean = false
    private var taskBased : Boolean = false
    internal var paused : Boolean = false


    /**
     * Changed only through setUserLevel. It is separate from the level that saveLoginUser stores
     * under preference key "0".
     */
    internal var userLevel: Int = 0
    /**
     * Taken from the profile's "m" entry.
     */
    private var profileMessage: String = ""
    internal var country: String = ""
    internal var countryLevel: Int = 1
    internal var googleLoginTime: Int = 1
    internal var sessionValue: Double = 0.0
    /**
     * Holds until updateProfile runs. A profile without "vt" sets it to 0, not back to 720,
     * because optInt without a fallback gives 0.
     */
    internal var videoTime : Int = 720
    /**
     * Works like videoTime: 3 until a profile arrives, and 0 when the profile lacks "vc".
     */
    internal var videoCount : Int = 3
    internal var rewardValue : Double = 0.0
    internal var counter : Int = 0
    internal var maxRetries : Int = 3
    internal var defaultAttempts : Int = 3
    internal var maxUploadSize: Int = 1
    /**
     * Fallback for scale when the profile has no "sc" entry or it is not a number, so scale then
     * reads 0.7.
     */
    private var defaultScale = 0.7
    internal var scale: Double = 0.7
    private var sortField: String = ""
    private var sortOrder: String = ""
    private var filterCategory: String = ""
    internal var clientId: String = ""
    internal var extraArray: JSONArray ?= null
    private var balanceText : String = "0"
    /**
     * Also acts as the fallback for "mr", so a profile without that key keeps the current value.
     */
    internal var minVideoReward : Double = 0.0000001
    /**
     * Replaced by the profile's "er1" entry, which falls back to 0.
     */
    internal var extraReward1 : Int = 0
    internal var pendingTaskId: String = "0"
    /**
     * Filled from the profile's "sl" array and checked by isSendLogAllowed. While it is empty, no
     * action is allowed.
     */
    private var sendLogMethods : ArrayList<String> = ArrayList<String>()
    /**
     * The "mlt" entry has its own fallback of 100000, so this starting value of 1000000 only holds
     * before any profile is applied.
     */
    private var minLogTime : Int = 1000000
    private var ramTotal : String = ""

    fun getMinLogTime(): Int { return minLogTime}
    /**
     * Both coin values start at a tiny non-zero amount. getLastCoinValue picks one of them
     * according to the pappa flag.
     */
    private var shibValue: Double = 0.000000000001
    private var pappaValue: Double = 0.000000000001
    /**
     * These three labels stay "SHIB" until loadPappaFlag sets them from string resources.
     */
    internal var pappaCurrency = "SHIB"
    internal var pappalongCurrency = "SHIB"
    internal var pappaLabel = "SHIB"

    fun setSessionValue(sessionValue : Double) {this.sessionValue = sessionValue}
    fun isTaskBased(): Boolean {return taskBased}
    fun isPrimaryNetwork(): Boolean {return primaryNetwork}
    // property forms of the is/get functions, as Kotlin callers read them
    internal val isPappa get() = isPappa()
    internal val isProfileLoaded get() = isProfileLoaded()
    internal val isPrimaryNetwork get() = isPrimaryNetwork()
    internal val isAppLovinRewarded get() = isAppLovinRewarded()
    internal val isAdColonyRewarded get() = isAdColonyRewarded()
    internal val isRewardedEnabled get() = isRewardedEnabled()
    internal val lastCoinValue get() = getLastCoinValue()
    /**
     * An empty string means not loaded. loadToken reads preferences while it is empty, and
     * saveLoginUser overwrites it.
     */
    internal var cachedToken = ""

    fun getProfileMessage(): String {
        return profileMessage
    }

    /**
     * Each save helper opens "Login", writes one key and commits synchronously, so the value is on
     * disk when it returns true. Any exception is printed and returns false.
     */
    fun saveBoolean(context: Context, key:String?, value: Boolean): Boolean{
        try {
            val preferences: SharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = preferences.edit()
            editor.putBoolean(key, value)
            editor.commit()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun saveInt(context: Context, key:String?, value: Int): Boolean{
        try {
            val preferences: SharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = preferences.edit()
            editor.putInt(key, value)
            editor.commit()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun saveLong(context: Context, key:String?, value: Long): Boolean{
        try {
            val preferences: SharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = preferences.edit()
            editor.putLong(key, value)
            editor.commit()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Android's editor treats a null value in putString as removing the key.
     */
    fun saveString(context: Context, key:String?, value: String?): Boolean{
        try {
            val preferences: SharedPreferences =
                context.getSharedPreferences("Login", Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor = preferences.edit()
            editor.putString(key, value)
            editor.commit()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun getFilterCategory() : String { return filterCategory}
    fun getSortField() : String { return sortField}

    /**
     * Sets both fields without checks. loadCountry calls it with a lower-cased code and level 1,
     * or with an empty country when loading fails.
     */
    fun updateCountry(country: String, countryLevelVal : Int) {
        Logger2.logIt(logTag, "updatecountry received $country level: $countryLevelVal")
        this.country = country
        countryLevel = countryLevelVal
    }

    fun getSortOrder() : String { return sortOrder}

    /**
     * Each group of keys has its own try block, so a bad entry skips only that group. The "m"
     * lookup is not guarded.
     */
    fun updateProfile(dataJson: JSONObject) {
        var networkCodes: JSONArray?
        Logger2.logIt(logTag, "Starting update profile with dataJson: $dataJson")
        try {
            // getJSONArray throws when "b" is missing or is not an array. The catch below then
            // leaves every banner flag as it was.
            networkCodes = dataJson.getJSONArray("b")
            if (networkCodes != null) {
                // Only these four flags are reset before the entries are applied. dackBanner
                // keeps its earlier value unless code 115 appears.
                bannerDefault = false
                appLovinBanner = false
                adColonyBanner = false
                primaryNetwork = false
                val len = networkCodes.length()
                for (i in 0 until len) {
                    // Entries that are not numbers read as 0 and are compared as "0". Codes that
                    // match no branch are ignored, and a repeated code only sets the same flags
                    // again.
                    val value = networkCodes.optInt(i, 0)
                    when {
                        value.toString() == RewardHelper.codeNone -> primaryNetwork = true
                        value.toString() == RewardHelper.code102 -> {
                            bannerDefault = true
                            appLovinBanner = true
                        }
                        value.toString() == RewardHelper.code104 -> {
                            bannerDefault = true
                            adColonyBanner = true
                        }
                        value.toString() == RewardHelper.code115 -> {
                            bannerDefault = true
                            dackBanner = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger2.logIt(logTag, "Exception in parsing profile banner networks: ${e.message}")
        }

        try {
            // optJSONArray gives null when "v" is missing, so the rewarded flags keep their
            // earlier values. When the array is present, all five flags are cleared first, so only
            // its codes count. No branch below sets rewardedFlagA, so it ends false.
            networkCodes = dataJson.optJSONArray("v")
            if (networkCodes != null) {
                rewardedFlagA = false
                appLovinRewarded = false
                adColonyRewarded = false
                rewardedEnabled = false
                rewardedPrimary = false
                val len = networkCodes.length()
                for (i in 0 until len) {
                    val value = networkCodes.optInt(i, 0)
                    when {
                        // rewardedEnabled is set only by the two network codes. An array holding
                        // only the none-code sets rewardedPrimary and leaves rewardedEnabled
                        // false.
                        value.toString() == RewardHelper.codeNone -> rewardedPrimary = true
                        value.toString() == RewardHelper.code102 -> {
                            appLovinRewarded = true
                            rewardedEnabled = true
                        }
                        value.toString() == RewardHelper.code104 -> {
                            adColonyRewarded = true
                            rewardedEnabled = true
                        }
                    }
                }
            }

        } catch (e: Exception) {
            Logger2.logIt(logTag, "Exception in parsing profile rewarded networks: ${e.message}")
        }

        // optInt gives 0 when "t" is missing, so only exactly 1 turns task mode on. For example,
        // t=1 gives true, while t=0 or t=2 gives false.
        val tb = dataJson.optInt("t", 0)
        try {
            taskBased = false
            if (tb == 1) taskBased = true
        } catch (e: Exception) {
            Logger2.logIt(logTag, "Exception in parsing profile task based networks: ${e.message}")
        }
        // getString throws when "m" is absent and nothing here catches it. The method then exits
        // with the later keys unapplied and profileLoaded still false.
        profileMessage = dataJson.getString("m")
        videoTime = dataJson.optInt("vt")
        videoCount = dataJson.optInt("vc")
        try {
            // A missing "sh" sets shibValue to 0.0, not the tiny starting value.
            shibValue = dataJson.optDouble("sh",0.0)
            // getLastCoinValue returns pappaValue once pappaFlag is 1, so this may log the pappa
            // value rather than the shib value just parsed.
            Logger2.logIt(logTag, "lastSHIBValue is : ${getLastCoinValue()}")
        } catch (e: Exception) {
            Logger2.logIt(logTag, "Exception in parsing profile shib value: ${e.message}")
        }
        try {
            // This is the only place a profile sets pappaFlag to 1. Without "pappa", the flag and
            // pappaValue stay as they were.
            if (dataJson.has("pappa")) {
                pappaFlag = 1
                pappaValue = dataJson.optDouble("pappa", 0.0)
                Logger2.logIt(logTag, "lastPappa is : ${getLastCoinValue()}")
            }
        } catch (e: Exception) {
            Logger2.logIt(logTag, "Exception in parsing profile shib value: ${e.message}")
        }
        try {
            // A missing "mfs" gives 1.
            maxUploadSize = dataJson.optInt("mfs",1)
            Logger2.logIt(logTag, "MAX_UPLOAD_FILE_SIZE is : $maxUploadSize")
        } catch (e: Exception) {
            Logger2.logIt(logTag, "Exception in parsing profile shib value: ${e.message}")
        }
        try {
            scale = dataJson.optDouble("sc", defaultScale)
            Logger2.logIt(logTag, "MAX_UPLOAD_FILE_SIZE is : $maxUploadSize")
        } catch (e: Exception) {
            Logger2.logIt(logTag, "Exception in parsing profile shib value: ${e.message}")
        }
        Logger2.logIt(logTag, "SHOW_REWARDED_VIDEO_TIME in profile: $videoTime")
        Logger2.logIt(logTag, "SHOW_REWARDED_VIDEO_COUNT in profile: $videoCount")
        try {
            // Because the current value is the fallback, a missing "mr" keeps it unchanged.
            minVideoReward = dataJson.optDouble("mr",minVideoReward)
            Logger2.logIt(logTag, "Minimum video reward in profile is : $minVideoReward")
        } catch (e: Exception) {
            minVideoReward = 0.0000001
            Logger2.logIt(logTag, "Exception in parsing profile shib value: ${e.message}")
        }
        try {
            extraReward1 = dataJson.optInt("er1",0)
            Logger2.logIt(logTag, "Extra Reward 1 is : $extraReward1")
        } catch (e: Exception) {
            extraReward1 = 0
            Logger2.logIt(logTag, "Exception in parsing profile EXTRA_REWARD_1: ${e.message}")
        }
        try {
            minLogTime = dataJson.optInt("mlt", 100000)
            Logger2.logIt(logTag, "Minimum Log time is : $minLogTime")
        } catch (e: Exception) {
            minLogTime = 100000
            Logger2.logIt(logTag, "Exception in parsing profile EXTRA_REWARD_1: ${e.message}")
        }
        try {
            // getJSONArray throws when "sl" is missing, and the catch keeps the previous list.
            // When it is present, a fresh list replaces the old one, so entries from an earlier
            // profile do not remain.
            val sendLogArray = dataJson.getJSONArray("sl")
            Logger2.logIt(logTag, "SEND LOG. received sendLogs: $sendLogArray")
            if (sendLogArray != null) {
                var sendLogMethod: String
                sendLogMethods = ArrayList<String>()
                val len = sendLogArray.length()
                for (i in 0 until len) {
                    sendLogMethod = sendLogArray.optString(i, "")
                    Logger2.logIt(logTag, "SEND LOG. received sendLogMethod:$sendLogMethod")
                    sendLogMethods.add(sendLogMethod)
                }
            }
            Logger2.logIt(logTag, "SEND LOG. received all $sendLogMethods")
        } catch (e: Exception) {
            Logger2.logIt(logTag, "Exception in parsing profile sendLogs: ${e.message}")
        }
        try {
            // A missing "g" gives 1, the same as the starting value.
            googleLoginTime = dataJson.optInt("g", 1)
            Logger2.logIt(logTag, "googleLogin time is : $googleLoginTime")
        } catch (e: Exception) {
            googleLoginTime = 1
            Logger2.logIt(logTag, "Exception in parsing profile googleLogin: ${e.message}")
        }

        // Reached only when nothing above threw outside a try block. isProfileLoaded reports this
        // flag.
        profileLoaded = true
    }

    private fun readServerNode(context: Context): String {
        try {
            // Any exception gives "", which loadNode treats as not loaded, so it reads again on
            // its next call.
            return context.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("serverNode", "").toString()
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    /**
     * Reads the "isPappa" int saved by saveLoginUser, with -1 when absent. A value of 1 picks the
     * pappa resource strings; any other value picks the shib strings and an empty short currency.
     * The result goes into the companion flag that isPappa and getLastCoinValue read.
     */
    fun loadPappaFlag(context: Context): Int {
        try {
            pappaFlag = context.getSharedPreferences("Login", Context.MODE_PRIVATE).getInt("isPappa", -1)
            if(pappaFlag == 1) {
                pappalongCurrency = context.resources.getString(R.string.pappalong_currency)
                pappaLabel = context.resources.getString(R.string.pappa)
                pappaCurrency = context.resources.getString(R.string.pappa_currency)
            } else {
                pappalongCurrency = context.resources.getString(R.string.shib)
                pappaLabel = context.resources.getString(R.string.shib)
                pappaCurrency = ""
            }
        } catch (e: Exception) {
            // After an exception the flag is -1, so isPappa reports false. Labels set before the
            // failing line keep their new values.
            e.printStackTrace();pappaFlag = -1}
        Logger2.logIt(logTag, "PAPPALOG getPappaFromStorage colled and result : $pappaFlag")
        return pappaFlag
    }

    fun isProfileLoaded() : Boolean {return profileLoaded}
    fun getUserLevel(): Int {return userLevel}

    fun isRewardedEnabled(): Boolean {return rewardedEnabled}

    fun isAdColonyRewarded(): Boolean {return adColonyRewarded}

    fun isRewardedFlagA(): Boolean {return rewardedFlagA}

    fun isAppLovinRewarded(): Boolean {return appLovinRewarded}

    fun getVideoCount(): Int {return videoCount}
    fun getVideoTime(): Int {return videoTime}
    fun getServerNode(): String {return serverNode}

    fun loadNode(context: Context): String {
        // Storage is read only while the cache is empty, so a stored empty node means every call
        // reads again.
        if(serverNode == "") {
            serverNode = utilInstance.readServerNode(context)
        }
        return serverNode
    }

    fun getCachedToken(): String {return cachedToken}

    @SuppressLint("SuspiciousIndentation")
    fun loadToken(context: Context): String {
        // A read failure leaves the cache as "", so the next call tries storage again.
        if(cachedToken == "") {
            try {
                cachedToken = context.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("token", "")!!
            } catch (e: Exception) {e.printStackTrace();cachedToken = ""}
        }

        Logger2.logIt(logTag, "PAPPALOG getTokenFromStorage colled, token present : ${cachedToken != ""}")
        return cachedToken
    }

    fun getScale(): Double {return scale}
    fun getCountry() : String { return country}
    fun getCountryLevel() : Int { return countryLevel }
    fun getUserId(): String { return userId }
    fun getSessionValue(): Double {return sessionValue}
    /**
     * Reads "Unm" directly and does not touch the username field that isLoggedIn sets.
     */
    fun readUsername(context: Context): String? {
        var uName: String? = ""
        try {uName = context.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("Unm", "")
        } catch (e: Exception) {e.printStackTrace()}
        return uName
    }

    fun readString(context: Context,key: String?): String? {
        var value: String? = ""
        try {value = context.getSharedPreferences("Login", Context.MODE_PRIVATE).getString(key, "")
        } catch (e: Exception) {e.printStackTrace()}
        return value
    }

    fun readBoolean(context: Context,key: String?): Boolean {
        var value = false
        try {value = context.getSharedPreferences("Login", Context.MODE_PRIVATE).getBoolean(key, false)
        } catch (e: Exception) {e.printStackTrace()}
        return value
    }
    /**
     * Returns 0 both for a missing key and for a failed read, so callers cannot tell either from a
     * stored 0. The other read helpers behave the same way with false, "" and 0L.
     */
    fun readInt(context: Context,key: String?): Int? {
        try {return context.getSharedPreferences("Login", Context.MODE_PRIVATE).getInt(key, 0)
        } catch (e: Exception) {e.printStackTrace()}
        return 0
    }

    /**
     * Any exception from DeviceInfo leaves ramTotal empty instead of failing.
     */
    fun loadRamTotal(context: Context){
        try {
            this.ramTotal = DeviceInfo.getRamTotal(context)
        } catch (e: Exception) { ramTotal = "" }
    }

    fun readLong(context: Context,key: String?): Long? {
        try {return context.getSharedPreferences("Login", Context.MODE_PRIVATE).getLong(key, 0)
        } catch (e: Exception) {e.printStackTrace()}
        return 0L
    }

    /**
     * Uses the code cached under "DefaultCountryCode". Only when that is empty does it ask the
     * device, store the result, and store the CountryCode name when the upper-cased code is known.
     * The in-memory country is always set lower-cased with level 1, so a stored "US" becomes "us".
     * Any exception sets an empty country.
     */
    fun loadCountry(context: Context){
        var country: String
        try {
            country = PrefUtil.getString(context, "DefaultCountryCode", "");
            Logger2.logIt(logTag, "country 2 $country")
            if(country == ""){
                Logger2.logIt(logTag, "country 3 $country")
                country = DeviceInfo.getUserCountry(context);
                Logger2.logIt(logTag, "country 5 $country");PrefUtil.putString(context, "DefaultCountryCode", country)
                val countryCode = CountryCode.fromCode(country.uppercase())
                if(countryCode != null) {
                    Logger2.logIt(logTag, "country 6 $countryCode");PrefUtil.putString(context, "DefaultCountry", countryCode.getName())
                }
            }
            Logger2.logIt(logTag, "country found:$country");updateCountry(country.lowercase(), 1)
        }
        catch (e:Exception){
            updateCountry("", 1)
        }
    }

    /**
     * Reads the level saved by saveLoginUser under key "0" and is true only when it equals 9. A
     * missing key gives 1, and clearLogin writes 0, so both read as false.
     */
    fun isVipUser(context: Context) : Boolean {
        var value: Boolean = false
        try {
            value = context.getSharedPreferences("Login", Context.MODE_PRIVATE).getInt("0", 1) == 9
        } catch (e: Exception) { e.printStackTrace() }
        return value
    }

    fun isBannerDefault() : Boolean { return bannerDefault}

    /**
     * A null context makes the !! throw, and the catch turns that into false. isLoggedIn handles a
     * null context the same way.
     */
    fun isCoinFirst(context: Context?): Boolean {
        var value: Boolean = false
        try {
            val preferences: SharedPreferences =
                context!!.getSharedPreferences("Login", Context.MODE_PRIVATE)
            value = preferences.getBoolean("coinFirst",false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return value
    }

    fun isAdColonyBanner() : Boolean { return adColonyBanner}

    /**
     * While logged in, this also caches the stored "Unm" in username. A logged-out result leaves
     * username unchanged.
     */
    fun isLoggedIn(context: Context?): Boolean {
        var logged: Boolean = false
        try {
            val loginPreferences =
                context!!.getSharedPreferences("Login", Context.MODE_PRIVATE)
            logged = loginPreferences.getBoolean("IsLogged", false)
            if (logged) {
                username = loginPreferences.getString("Unm", "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return logged
    }

    fun isAppLovinBanner() : Boolean { return appLovinBanner}

    // "*" as the first entry allows every action
    fun isSendLogAllowed(action:String) : Boolean {
        // With ["*","upload"] every action passes; with ["upload"] only "upload" passes. A "*"
        // later in the list matches only the literal action "*".
        if(sendLogMethods.size > 0 && sendLogMethods[0] == "*") return true
        return sendLogMethods.contains(action)
    }

    fun isDackBanner() : Boolean { return dackBanner}

    fun isPappa() : Boolean { return pappaFlag == 1 }

    fun getPappalongCurrency() : String {return pappalongCurrency}

    /**
     * Resets the keys written by saveLoginUser except "token", "isPappa" and "userId", which stay
     * stored. The in-memory cachedToken and pappaFlag are not touched. Returns false if anything
     * throws, including on a null context.
     */
    fun clearLogin(context: Context?): Boolean {
        try {
            val loginPreferences =
                context!!.getSharedPreferences("Login", Context.MODE_PRIVATE)
            val loginEditor = loginPreferences.edit()
            loginEditor.putString("Unm", "")
            loginEditor.putInt("0", 0)
            loginEditor.putString("nick", "")
            loginEditor.putString("balance", "0")
            loginEditor.putBoolean("IsLogged", false)
            loginEditor.putString("LoginDate", "")
            loginEditor.commit()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun getPappaLabel() : String {return pappaLabel}

    /**
     * Writes only to preferences; nothing in memory changes.
     */
    fun saveBalance(context: Context,balance: String){
        // saveString catches its own exceptions and returns false, and that result is ignored
        // here.
        try {
            saveString(context,"balance",balance)
        } catch (e: Exception) {}
    }

    fun getPappaCurrency(): String {return pappaCurrency}

    /**
     * Writes every login key through one editor and commits once, setting cachedToken and
     * pappaFlag in memory as it goes. It returns 1, or -1 if anything throws. The level goes under
     * key "0", which isVipUser reads. The companion userId is not changed here; setUserId does
     * that.
     */
    fun saveLoginUser(context: Context?, email: String?, token: String?,userId: String?, nick: String?, pappa: Int, level: Int): Int {
        try {
            Logger2.logIt(logTag, "saveLoginUser received 2: email : $email")
            val loginPreferences =
                context!!.getSharedPreferences("Login", Context.MODE_PRIVATE)
            val loginEditor = loginPreferences.edit()
            loginEditor.putString("Unm", email)
            loginEditor.putInt("0", level)
            loginEditor.putString("nick", nick)
            loginEditor.putString("token", token)
            // A null token throws here before the commit, so no key from this call reaches disk
            // and -1 is returned.
            cachedToken = token!!
            Logger2.logIt(logTag, "PAPPALOG saving token, token present : ${token != ""}")
            Logger2.logIt(logTag, "PAPPALOG saving pappa value : $pappa")
            loginEditor.putInt("isPappa", pappa)
            // Set before the commit, so if commit fails the in-memory flag can differ from
            // storage.
            pappaFlag = pappa
            loginEditor.putString("userId", userId)
            loginEditor.putBoolean("IsLogged", true)
            loginEditor.putString("LoginDate", Date().toString())
            loginEditor.commit()
        } catch (e: Exception) {
            e.printStackTrace()
            return -1
        }
        return 1
    }

    fun getRewardValue(): Double {return rewardValue}
    fun setPaused(p: Boolean) {paused = p}
    fun getMaxRetries(): Int {return maxRetries}
    fun setRewardValue(value: Double) {rewardValue = value}
    fun getCounter(): Int {return counter}
    fun setMaxRetries(value: Int) { maxRetries = value }
    fun setCounter(value: Int) {counter = value}
    fun getExtraReward1(): Int {return extraReward1}
    fun setExtraReward1(value: Int){extraReward1 = value}
    fun getGoogleLoginTime(): Int {return googleLoginTime}
    fun setClientId(value : String) {clientId = value}
    fun getClientId(): String { return clientId }
    fun setExtraArray(value : JSONArray?) { extraArray = value }
    fun getExtraArray(): JSONArray ? {return extraArray}

    fun setPendingTaskId(value : String) { pendingTaskId = value }
    /**
     * The flag is read on every call. After saveLoginUser with pappa 1, or a profile holding
     * "pappa", this returns pappaValue; otherwise it returns shibValue.
     */
    fun getLastCoinValue(): Double { if(isPappa()) {Logger2.logIt(logTag, "getLastCoinValue() PAPPA : $pappaValue")
            return pappaValue } else{
            Logger2.logIt(logTag, "getLastCoinValue() SHIB : $pappaValue")
            return shibValue}
    }

    fun setFilterCategory(category: String) {filterCategory = category}
    fun getDefaultAttempts(): Int {return defaultAttempts}

    fun setSortField(value: String) {sortField = value}

    fun getMaxUploadSize(): Int {return maxUploadSize}

    fun setSortOrder(value: String) {sortOrder = value}

    fun getMinVideoReward(): Double {return minVideoReward}

    fun setUserLevel(value: Int) {userLevel = value}

    fun getPendingTaskId(): String { return pendingTaskId }
    /**
     * getInstance() returns this same object. serverNode is set whatever saveString returns,
     * because a failed write returns false rather than throwing.
     */
    fun saveServerNode(context: Context, node : String) {
        try {
            getInstance().saveString(context,"serverNode",node)
            serverNode = node
        } catch (e: Exception) {}
    }

    fun getRamTotal() : String { return ramTotal }

    /**
     * Writes the companion field, so getUserId, getSharedUserId and sharedUserId all see the new
     * value.
     */
    fun setUserId(userId: String) {AccountUtil.userId = userId }

    companion object{
        /**
         * Created when the companion initializes. Both instance and getInstance() return this one
         * object.
         */
        private val utilInstance = AccountUtil()
        @JvmField val instance = utilInstance

        /**
         * Held on the companion so getPappaFlag can read it without the instance. -1 means not
         * loaded or a failed read, 1 means pappa, and other values are whatever saveLoginUser
         * stored.
         */
        internal var pappaFlag: Int = -1
        private var userId: String = ""
        internal val sharedUserId get() = userId
        @JvmStatic fun getInstance() : AccountUtil {return utilInstance}
        fun getPappaFlag(): Int {return pappaFlag }
        fun getSharedUserId() : String { return userId }

    }
}
