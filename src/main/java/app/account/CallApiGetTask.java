/*
 * Sends a timing report to the backend as an HTTP GET on an AsyncTask background thread. start
 * builds a task, whose constructor picks the base URL. startTask then records lastCallTime and
 * passes the action and up to nine extra values to execute. doInBackground turns them into a query
 * string with buildUrlPath, joins the lines of an HTTP 200 body and returns them. It returns
 * "false" for any other status and null after an exception. onPostExecute isn't overridden, so the
 * returned string goes nowhere in this class; CallApiTask starts this task with its two elapsed
 * times.
 */
package app.account;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CallApiGetTask extends AsyncTask<String, String, String> {
    /**
     * Used by the error log in startTask and the exception log in doInBackground.
     */
    private static String logTag = "CM_CallAPIGet";
    /**
     * Only an initial value, because every branch of the constructor assigns url.
     */
    private String url = "https://www.appbackend.example/sl";
    /**
     * Whole seconds of the latest startTask call, shared by all instances and separate from
     * CallApiTask.lastCallTime.
     */
    public static long lastCallTime = 0;
    final ExecutorService executor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());
    /**
     * Set from params[0] by buildUrlPath.
     */
    private String action;

    /**
     * url belongs to this task and is chosen by the same node and useProdServer rule as
     * CallApiTask. logTag is never reassigned here, so Crashlytics always receives this class's
     * fixed tag.
     */
    private CallApiGetTask(String inputLog) {
        FirebaseCrashlytics.getInstance().log(CallApiGetTask.logTag);

        String newUrl = AccountUtil.Companion.getInstance().getServerNode();
        if (!newUrl.isEmpty()) {
            url = "https://" + newUrl + "/sl";
        } else if (CallApiTask.useProdServer) {
            url = "https://www.appbackend.example/sl";
        } else {
            url = "https://staging.appbackend.example/sl";
        }

        Log.d("CM_CALLAPIGet", "CallAPIGet init . serverUrl = " + url);
    }

    public static void start(String inputLog,String action, String... params) {
        CallApiGetTask myTask = new CallApiGetTask(inputLog);
        startTask(myTask,action, params);
    }

    public static void startTask(CallApiGetTask myTask, String action, String... params) {
        Log.d("CM_CALLAPIGet", "CallAPI called with action: " + action);
        // Millisecond time is divided down to seconds, so 12,345 ms is stored as 12.
        lastCallTime = System.currentTimeMillis() / 1000;

        // execute takes one varargs array, so each branch puts the action at index 0 and
        // doInBackground sees the caller's values shifted up by one. With ten or more values no
        // task runs and only an error is logged. An AsyncTask can run once, so passing an already
        // executed task throws IllegalStateException.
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
     * Needs at least two values after the action. Nothing here is URL-encoded, and the output of
     * getRamTotal follows the country value with no separator. Example: action "ba" with "1500"
     * and "1200" gives "...&c=<country><ram>&st=1500&rt=1200".
     */
    private String buildUrlPath(String... params) {
        action = params[0];
        String urlPath = "?v=13015&a=" + action + "&u=" + AccountUtil.Companion.getInstance().getUserId() +
                "&c=" + AccountUtil.Companion.getInstance().getCountry() + AccountUtil.Companion.getInstance().getRamTotal();

        String innerData = "&st=" + params[1] +"&rt=" + params[2];
        urlPath = urlPath + innerData;
        return urlPath;
    }

    @Override
    protected String doInBackground(String... params) {
        // buildUrlPath runs outside the try, so an exception from it, such as too few values,
        // escapes doInBackground instead of being logged below.
        String urlPath = buildUrlPath(params);

        Log.d("CM_CALLAPIGet", "This is urlPath to be sent to server:" + urlPath);
        try {
            URL obj = new URL(url + urlPath);
            Log.d("CM_CALLAPIGet", "doInBackground url is " + obj.toString());
            // instrument wraps the connection for Firebase Performance Monitoring and returns a
            // URLConnection, so the cast is needed for setRequestMethod.
            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
            urlConnection.setRequestMethod("GET");
            try {
                // getResponseCode is what actually sends the request and waits for the status
                // line.
                int responseCode = urlConnection.getResponseCode();
                Log.d("CM_CALLAPIGet", "CallAPIGet responseCode is " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) { //success
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            urlConnection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    // readLine drops line endings, so a multi-line body comes back joined with no
                    // newlines.
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    return response.toString();
                } else {
                    // "false" marks a non-200 status, which lets callers tell it apart from null,
                    // which marks an exception.
                    return "false";
                }
            } finally {
                Log.e("Disconnection", "e.toString()");
                // The finally block runs on both returns and on an exception, so the connection is
                // released before the outer catch logs.
                urlConnection.disconnect();
            }


        } catch (final Exception e) {
            // Any failure while connecting or reading ends up here and the method returns null.
            Log.d(logTag, "CallAPIGet error :" + e.getMessage());
        }
        return null;

    }

    @Override
    protected void onPreExecute() {
        // Does nothing beyond the superclass.
        super.onPreExecute();
    }


}
