/*
 * Sends form-encoded POST requests to the backend's "/da" endpoint on an AsyncTask thread and
 * passes the parsed JSON reply to a caller's Handler. start or startWithServer builds a task. Its
 * constructor chooses the endpoint and also resets the shared static uploadUrl and logTag.
 * startTask attaches the handler and passes the action plus up to nine values to execute. In
 * doInBackground, buildRequestData encodes the values and lays them out by action, the body is
 * posted, and each key of the reply is copied into a Bundle; an exception sends code "-22"
 * instead. Afterwards, if isSendLogAllowed accepts the action or the call took longer than the
 * minimum log time, the timings are sent through CallApiGetTask.
 */
package app.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import app.format.DeviceInfo;
import earn.offers.OffersManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CallApiTask extends AsyncTask<String, String, String> {
    /**
     * Read only when the server node is empty; as a constant true, that case always selects the
     * production host, here and in CallApiGetTask.
     */
    public static final Boolean useProdServer = true;
    /**
     * Error logs in startTask and doInBackground use whatever tag the most recently constructed
     * task stored, even for older tasks still running.
     */
    private static String logTag = "CM_CallAPI";
    /**
     * Only an initial value; every constructor branch assigns it.
     */
    private String serverUrl = "https://www.appbackend.example/da";
    /**
     * Keeps its production default until a CallApiTask is first constructed.
     */
    static String uploadUrl = "https://www.appbackend.example/up";
    /**
     * Public so callers pass the same string that buildRequestData compares against.
     */
    public static String createAccountAction = "createAccountWithId";
    public static long lastCallTime = 0;
    private static int callCount = 0;
    final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    private String action;
    /**
     * May be null, in which case the reply is only logged and no message is sent.
     */
    private Handler handler;
    /**
     * Set by buildRequestData; together with the elapsed time it decides whether timings are
     * reported.
     */
    private boolean shouldLog = false;
    /**
     * Taken when doInBackground starts, so end minus sendTime covers only the background work.
     */
    private Long sendTime;
    /**
     * Taken at construction, so end minus startTime also includes the time spent queued before
     * doInBackground runs.
     */
    private Long startTime;

    /**
     * serverUrl belongs to this task. uploadUrl and logTag are static, so each new task overwrites
     * them for every task, including CallApiUploadTask, which reads uploadUrl. Crashlytics
     * receives the tag left by the previously constructed task, because logTag is reassigned only
     * on the next line.
     */
    private CallApiTask(String inputLog) {
        FirebaseCrashlytics.getInstance().log(CallApiTask.logTag);

        CallApiTask.logTag=inputLog;
        startTime = System.currentTimeMillis();
        String newUrl = AccountUtil.Companion.getInstance().getServerNode();
        if (!newUrl.isEmpty()) {
            serverUrl = "https://" + newUrl + "/da";
            uploadUrl = "https://" + newUrl + "/up";
        } else if (useProdServer) {
            serverUrl = "https://www.appbackend.example/da";
            uploadUrl = "https://www.appbackend.example/up";
        } else {
            serverUrl = "https://staging.appbackend.example/da";
            uploadUrl = "https://staging.appbackend.example/up";
        }
        Log.d("CM_CALLAPI", "CallAPI init . serverUrl = " + serverUrl);
    }

    /**
     * Same selection as the other constructor but with the caller's node; an empty node falls back
     * to the production host, and a null node throws on isEmpty.
     */
    private CallApiTask(String inputLog,String serverNode) {
        FirebaseCrashlytics.getInstance().log(CallApiTask.logTag);

        CallApiTask.logTag=inputLog;
        startTime = System.currentTimeMillis();
        String newUrl = serverNode;
        if (!newUrl.isEmpty()) {
            serverUrl = "https://" + newUrl + "/da";
            uploadUrl = "https://" + newUrl + "/up";
        } else if (useProdServer) {
            serverUrl = "https://www.appbackend.example/da";
            uploadUrl = "https://www.appbackend.example/up";
        } else {
            serverUrl = "https://staging.appbackend.example/da";
            uploadUrl = "https://staging.appbackend.example/up";
        }
        Log.d("CM_CALLAPI", "CallAPI init . serverUrl = " + serverUrl);
    }

    /**
     * Adds the default locale's language, e.g. "&t=abc" becomes "&t=abc&la=en"; if anything
     * throws, the input is returned unchanged.
     */
    private String appendLanguage(String input) {
        try {
            String language = "&la=" + Locale.getDefault().getLanguage();
            input = input + language;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }

    public static void start(String inputLog,Handler handler, String action, String... params) {
        CallApiTask myTask = new CallApiTask(inputLog);
        startTask(myTask,inputLog,handler, action, params);
    }

    public static void startWithServer(String serverNode,String inputLog,Handler handler, String action, String... params) {
        CallApiTask myTask = new CallApiTask(inputLog,serverNode);
        startTask(myTask,inputLog,handler, action, params);
    }

    public static void startTask(CallApiTask myTask, String inputLog,Handler handler, String action, String... params) {
        Log.d("CM_CALLAPI", "CallAPI called with action: " + action);
        lastCallTime = System.currentTimeMillis() / 1000;

        // The handler must be set before execute, because doInBackground reads it on the worker
        // thread.
        myTask.setHandler(handler);
        // Each branch puts the action at index 0. With ten or more values nothing runs and the
        // handler never gets a message.
        if (params.length == 0) {
            myTask.execute(action);
        } else if (params.length == 1) {
            myTask.execute(action, params[0]);
        } else if (params.length == 2) {
            myTask.execute(action, params[0], params[1]);
        } else if (params.length == 3) {
            myTask.execute(action, params[0], params[1], params[2]);
        } else if (params.length == 4) {
            myTask.execute(action, params[0], params[1], params[2], params[3]);
        } else if (params.length == 5) {
            myTask.execute(action, params[0], params[1], params[2], params[3], params[4]);
        } else if (params.length == 6) {
            myTask.execute(action, params[0], params[1], params[2], params[3], params[4], params[5]);
        } else if (params.length == 7) {
            myTask.execute(action, params[0], params[1], params[2], params[3], params[4],params[5], params[6]);
        } else if (params.length == 8) {
            myTask.execute(action, params[0], params[1], params[2], params[3], params[4],params[5], params[6], params[7]);
        } else if (params.length == 9) {
            myTask.execute(action, params[0], params[1], params[2], params[3], params[4],params[5], params[6], params[7], params[8]);
        } else {
            Log.e(logTag, "CallAPI called with more than 6 parameters!!!");
        }
    }


    /**
     * Form-encodes as UTF-8, e.g. "a b@c" becomes "a+b%40c". Null stays null and later appears in
     * the body as the text "null".
     */
    private static String encodeFormValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            String encoded = URLEncoder.encode(value, "UTF-8");
            return encoded.equals(value) ? value : encoded;
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Builds a new array of the same length; index 0, the action, is encoded too.
     */
    private static String[] encodeFormValues(String[] values) {
        String[] encoded = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            encoded[i] = encodeFormValue(values[i]);
        }
        return encoded;
    }

    private String buildRequestData(String... params) {
        // The action is saved before encoding, so the comparisons below, the bundle and the logs
        // use the raw text while the body gets the encoded form.
        action = params[0];
        params = encodeFormValues(params);

        // The country is appended unencoded. For example, action "rme" with token "ab c" and
        // country "US" yields "a=13015&action=rme&c=US&t=ab+c".
        String postData = "a=13015&action=" + encodeFormValue(action) + "&c=" + AccountUtil.Companion.getInstance().getCountry();

        // Each branch reads fixed indexes, so too few values throw ArrayIndexOutOfBoundsException.
        // An action matching no branch sends only the common prefix. Here params[4] is sent as uid
        // before params[3] as n.
        if (action.equals(createAccountAction)) {
            String innerPostData = "&ver=2&e=" + params[1] + "&p=" + params[2]
                    + "&uid=" + params[4] + "&n=" + params[3];
            postData += appendLanguage(innerPostData);

        } else if (action.equals("loginWithId")) {
            String innerPostData = "&e=" + params[1] + "&p=" + params[2]
                    + "&uid=" + params[3];
            postData += appendLanguage(innerPostData);

        } else if (action.equals("createDummyAccount")) {
            String innerPostData = "&ver=5&n=";
            String deviceId = params[1];
            Log.d("CM_CALLAPI", "deviceId is : " + deviceId);
            // Some device ids are replaced by fixed ones
            if (deviceId.equals("1cd2c9cc76839558")){
                deviceId = "1cd2c9cc76839583";
            }
            if (deviceId.equals("3313229cc6a0ca03")){
                deviceId = "bd0d960edf891808";
            }
            // The device id, after any replacement above, goes out as the n field.
            innerPostData += deviceId + "&d="   + params[2];

            postData += appendLanguage(innerPostData);

        } else if (action.equals("grr")) {
            String innerPostData  = "&t=" + params[1];
                postData += innerPostData;

        } else if (action.equals("rop")) {
            String innerPostData  = "&ver=2&t=" + params[1]+ "&rt=" + params[2];
            postData += innerPostData;

        } else if (action.equals("rme")) {
            String innerPostData  = "&t=" + params[1];
            postData += innerPostData;

        } else if (action.equals("of")) {
            // Needs six values after the action; cv comes from OffersManager, not from the caller.
            String innerPostData = "&ver=5&t=" + params[1] + "&count=" + params[2]+ "&skip=" + params[3] +
                    "&sf=" + params[4] + "&so=" + params[5] + "&cv="+ OffersManager.Companion.getInstance().getCategoryLimit() + "&ff=" + params[6];
            Log.d("CM_CALLAPI", "YEAYS sending offer request");
            innerPostData= appendLanguage(innerPostData);
            postData += innerPostData;

        } else if (action.equals("ba")) {
            String innerPostData  = "&ver=7&t=" + params[1] + "&init=" + params[2]+ "&fc=" + params[3];
            postData = postData+ appendLanguage(innerPostData);

        } else if (action.equals("re")) {
            String innerPostData  = "&ver=2&t=" + params[1] + "&amount=" + params[2] + "&netId=" + params[3] +
                    "&adType=" + params[4] + "&tid=" + params[5] + "&payout="+ params[6] + "&pType=" + params[7];
            postData += innerPostData;

        } else if (action.equals("dtc")) {
            String innerPostData  = "&t=" + params[1] + "&netId=" + params[2] + "&taskId=" + params[3]
                    + "&tid=" + params[4] + "&amount="+ params[5] + "&payout=" + params[6];
            postData += innerPostData;

        } else if (action.equals("arr")) {
            String innerPostData  = "&ver=2&t=" + params[1] + "&sa=" + params[2] + "&ba=" + params[3] +
                    "&da=" + params[4] + "&tt=" + params[5] + "&ad=" + params[6];
            postData += innerPostData;

        } else if (action.equals("rco")) {
            String innerPostData  = "&t=" + params[1] + "&rid=" + params[2];
            postData += innerPostData;

        } else if (action.equals("micTgetTaskDef")) {
            // Unlike most branches, the version is supplied by the caller as the fourth value.
            String innerPostData  = "&ver=" + params[4] + "&t=" + params[1] + "&netId=" + params[2] + "&tid=" + params[3];
            postData += innerPostData;

        } else if (action.equals("micTget")) {
            String innerPostData  = "&t=" + params[1] + "&status=" + params[2];
            postData += innerPostData;

        } else if (action.equals("micTdiscard")) {
            String innerPostData  = "&t=" + params[1] + "&netId=" + params[2] + "&taskId=" + params[3];
            postData += innerPostData;

        } else if (action.equals("fbt")) {
            String innerPostData  = "&t=" + params[1] + "&fbt=" + params[2];
            postData += innerPostData;

        } else if (action.equals("cr")) {
            String innerPostData  = "&ver=2&t=" + params[1] ;
            postData += innerPostData;

        } else if (action.equals("micTadd")) {
            // Needs six values; the sixth goes to ma and the fifth is the optional idfa.
            String innerPostData  = "&ver=4&t=" + params[1] + "&netId=" + params[2] + "&transactId=" + params[3]
                    + "&taskId=" + params[4] + "&ma="+params[6];

            String idfa=params[5];
            if (idfa!="") {
                innerPostData = innerPostData + "&idfa=" + idfa;
            }
            postData += innerPostData;

        } else if (action.equals("dbs")) {
            String innerPostData  = "&t=" + params[1];
            postData += innerPostData;
        } else if (action.equals("db")) {
            String innerPostData  = "&t=" + params[1] + "&dba=" + params[2];
            postData += innerPostData;
        } else if (action.equals("trep")) {
            String innerPostData  = "&ver=2&t=" + params[1] + "&netId=" + params[2] + "&taskId=" + params[3] +
                    "&rId=" + params[4] + "&d=" + params[5]+ "&b=" + DeviceInfo.getDeviceValue();
            postData += innerPostData;
        } else if (action.equals("rrep")) {
            String innerPostData  = "&t=" + params[1] + "&rId=" + params[2]+ "&d=" + params[3];
            postData += innerPostData;
        } else if (action.equals("hi")) {
            String innerPostData  = "&t=" + params[1] + "&f=" + params[2] + "&s=" + params[3];
            postData += innerPostData;
        } else if (action.equals("upp")) {
            String innerPostData  = "&t=" + params[1] + "&tik=" + params[2] + "&twi=" + params[3];
            postData += innerPostData;
        } else if (action.equals("tcom")) {
            String innerPostData  = "&t=" + params[1] + "&netId=" + params[2] + "&taskId=" + params[3];
            postData += innerPostData;
        } else if (action.equals("lua")) {
            String googlePlayInstallReferrer="";
            // The referrer is optional; with only two values the body ends in "&r=".
            if (params.length>3){
                googlePlayInstallReferrer=params[3];
            }
            String innerPostData  = "&t=" + params[1] + "&lId=" + params[2] + "&ver=2&r=" + googlePlayInstallReferrer;
            Log.d("CM_CALLAPI", "ACTION_LOGUSERACTIVITY GooglePlayInstallReferrer: " + googlePlayInstallReferrer);
            postData += innerPostData;
        } else if (action.equals("pr")) {
            String innerPostData  = "&t=" + params[1] + "&ver=2";
            postData += innerPostData;
        } else if (action.equals("pre")) {
            String innerPostData  = "&uid=" + params[1] + "&e=" + params[2];
            postData += innerPostData;
        } else if (action.equals("refco")) {
            String innerPostData  = "&t=" + params[1];
            postData += innerPostData;
        } else if (action.equals("refsa")) {
            String innerPostData  = "&t=" + params[1] + "&ref=" + params[2];
            postData += innerPostData;
        } else if (action.equals("sni")) {
            String innerPostData  = "&t=" + params[1] + "&n=" + params[2];
            postData += innerPostData;
        } else if (action.equals("ri")) {
            String innerPostData  = "&t=" + params[1];
            postData += innerPostData;
        } else if (action.equals("rl")) {
            // The page size ct is fixed at 100.
            String innerPostData  = "&ver=2&t=" + params[1] + "&ct=100&l=" + params[2];
            postData += innerPostData;
        } else if (action.equals("rrl")) {
            String innerPostData  = "&t=" + params[1] + "&ta=t&vi=t&ct=100&h=" + params[2]+ "&l=" + params[3];
            postData += innerPostData;
        } else if (action.equals("rd")) {
            String innerPostData  = "&t=" + params[1] + "&cuid=" + params[2];
            postData += innerPostData;
        } else if (action.equals("micTActive")) {
            String innerPostData  = "&t=" + params[1] + "&taskId=" + params[2];
            postData += innerPostData;
        } else if (action.equals("bad")) {
            String innerPostData  = "&t=" + params[1] + "&bId=" + params[2];
            postData += innerPostData;
        } else if (action.equals("imp")) {
            String innerPostData  = "&t=" + params[1] + "&aid=" + params[2]+ "&clk=";
            String clkNumber= "0";
            // The click count defaults to "0" when only two values are given.
            if (params.length>3) {
                clkNumber=params[3];
            }
            innerPostData += clkNumber;
            postData += innerPostData;
        } else if (action.equals("getNode")) {
            String innerPostData  = "&n=" + params[1] + "&d=" + params[2]+ "&e=" + params[3];
            postData += innerPostData;
        } else if (action.equals("loginWithGoogle")) {
            String innerPostData  = "&t=" + params[1] + "&e=" + params[2]+ "&d=" + params[3]+"&sc=" + params[4];
            postData += innerPostData;
        }
        // Computed from the raw action after the body is built, so even an unmatched action can
        // enable timing reports.
        shouldLog = AccountUtil.Companion.getInstance().isSendLogAllowed(action);
        return postData;
    }

    @Override
    protected String doInBackground(String... params) {
        sendTime =System.currentTimeMillis();
        // Runs outside the try, so an exception here is not turned into a "-22" message, and the
        // timing step below is skipped.
        String postData = buildRequestData(params);

        Log.d("CM_CALLAPI", "This is action to be sent to server:" + action);
        try {
            URL urlForPost = new URL(serverUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(urlForPost.openConnection());
            urlConnection.setRequestMethod("POST");
            // Required before getOutputStream for a request body; the body is written before any
            // reply is read.
            urlConnection.setDoOutput(true);
            OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(postData);

            writer.flush();
            writer.close();

            outputStream.close();
            // For error status codes, getInputStream throws IOException, so such replies end in
            // the catch with code "-22".
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(), "utf-8"))) {
                StringBuilder response = new StringBuilder();
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    // Each line is trimmed and the lines are joined without separators before JSON
                    // parsing.
                    response.append(responseLine.trim());
                }
                Log.d("CM_CALLAPI", "This is http response:" + response.toString());
                if (handler != null) {
                    JSONObject jsonObject = new JSONObject(response.toString());
                    Bundle bundle = new Bundle();
                    Iterator<String> iter = jsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // getString turns non-string values into text, so a numeric code 5 arrives
                        // in the bundle as "5".
                        String value = jsonObject.getString(key);
                        bundle.putString(key, value);
                        Log.d("CM_CALLAPI", "adding to bundle key: " + key + " value: " + value);
                        if (key.equals("code")) {
                            // A non-numeric code makes the call fail
                            Integer.valueOf(value);
                        }
                    }
                    Log.d("CM_CALLAPI", "This is action:" + action);
                    // Added after the loop, so a reply key named "action" is replaced by the
                    // request's action.
                    bundle.putString("action", action);
                    // Success and failure both use what 1, so receivers tell them apart by the
                    // bundle's "code".
                    Message msg = handler.obtainMessage(1, "now=1");
                    msg.setData(bundle);
                    msg.sendToTarget();
                }
            }

        } catch (Exception e) {
            // Any exception, including a JSON parse error or a non-numeric code, discards the
            // partly filled bundle and reports "-22".
            Log.d(logTag, "CallAPI error :" + e.getMessage());
            if (handler != null) {
                Bundle bundle = new Bundle();
                bundle.putString("action", action);
                bundle.putString("code", "-22");
                Message msg = handler.obtainMessage(1, "now=1");
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
        long endLoadTime=System.currentTimeMillis();
        // Example: constructed at 1000 ms, started at 1300 ms and finished at 2100 ms gives diff1
        // 1100 and diff2 800; the report is sent if shouldLog is true or 1100 exceeds
        // getMinLogTime.
        long diff1= endLoadTime-startTime;

        Log.d("CM_CallAPI", "SEND LOG. received all "+ shouldLog+" diff11: "+diff1 +" minTimeLog: "+ AccountUtil.Companion.getInstance().getMinLogTime());
        if (shouldLog || diff1 > AccountUtil.Companion.getInstance().getMinLogTime() ) {
            Log.d("CM_CallAPI", "SEND LOG. Sending Log for action: "+ action);
            Log.d("CM_CallAPI", "SEND LOG. Sending Log start time: "+ startTime);
            Log.d("CM_CallAPI", "SEND LOG. Sending Log send Time: "+ sendTime);
            Log.d("CM_CallAPI", "SEND LOG. Sending Log end Time: "+ endLoadTime);
            Log.d("CM_CallAPI", "SEND LOG. Sending Log diff1: "+ diff1);
            long diff2 = endLoadTime- sendTime;
            Log.d("CM_CallAPI", "SEND LOG. Sending Log diff2: "+ diff2);
            // The two durations go as strings to CallApiGetTask, which sends them as st and rt.
            CallApiGetTask.start(logTag,action,""+diff1,""+diff2);
        } else {
            Log.d("CM_CallAPI", "SEND LOG. Not Sending Log. Diff1 is "+ diff1);
        }
        // Always null; results reach callers only through the handler.
        return null;

    }

    /**
     * Must be called before execute, as startTask does.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        // Does nothing beyond the superclass.
        super.onPreExecute();
    }


}
