/*
 * Uploads one file plus four form fields as a multipart request to CallApiTask.uploadUrl and
 * reports the outcome to a Handler. start records lastCallTime, creates the task, attaches the
 * handler and passes the action plus up to nine values to execute. doInBackground reads a token,
 * task id, net id, request id and file path from fixed positions and sends them through
 * MultipartUtility. It then merges each JSON object found in the response lines into one Bundle
 * together with "action" and "filepath". The upload URL is whatever the most recently constructed
 * CallApiTask stored, so that task's server node applies here too.
 */
package app.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CallApiUploadTask extends AsyncTask<String, String, String> {
    /**
     * Static and replaced by each constructor, so all running uploads log under the latest
     * caller's tag.
     */
    private static String logTag = "CM_CallAPIServerUpload";
    /**
     * Whole seconds of the latest start call, separate from the other tasks' timestamps.
     */
    public static long lastCallTime = 0;
    private String action;
    private Handler handler;

    private CallApiUploadTask(String inputLog) {
        // Crashlytics receives the tag left by the previous task, because the tag is replaced only
        // on the next line.
        FirebaseCrashlytics.getInstance().log(CallApiUploadTask.logTag);
        CallApiUploadTask.logTag=inputLog;
        // uploadUrl is read here only for logging; doInBackground reads it again, so a CallApiTask
        // built in between changes the target.
        Log.d("CM_CALLAPIServerUpload", "CallAPIServerUpload init . serverUrl = " + CallApiTask.uploadUrl);
    }


    public static void start(String inputLog,Handler handler, String action, String... params) {
        Log.d("CM_CallAPIServerUpload", "CallAPIServerUpload called with action: " + action);
        lastCallTime = System.currentTimeMillis() / 1000;

        CallApiUploadTask myTask = new CallApiUploadTask(inputLog);
        // Set before execute, because doInBackground reads the handler on the worker thread.
        myTask.setHandler(handler);
        // The action goes at index 0. doInBackground needs at least five values after it, and six
        // when the fifth is null.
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
            Log.e(logTag, "CallAPIServerUpload called with more than 6 parameters!!!");
        }
    }


    @Override
    protected String doInBackground(String... params) {
        Log.d("CM_CallAPIServerUpload", "CallAPIServerUpload doInBackground started with params " + params);
        try {

            action = params[0];
            String inputToken = params[1];
            String taskId = params[2];
            String netId = params[3];
            String rId = params[4];

            String picturePath = params[5];
            Log.d("CM_CallAPIServerUpload", "taskId : " + taskId + " netId: " + netId + " filepath:" + picturePath);
            MultipartUtility multipart = new MultipartUtility(CallApiTask.uploadUrl, "utf-8");
            multipart.addFormField("token", inputToken);
            multipart.addFormField("taskId", taskId);
            multipart.addFormField("netId", netId);
            multipart.addFormField("rId", rId);
            // A null path at index 5 falls back to index 6. For example, values "t", "7", "3",
            // "9", null, "/p.jpg" upload /p.jpg, and that path is also reported as "filepath".
            if (picturePath == null) {
                picturePath = params[6];
                Log.d("CM_CallAPIServerUpload", "processing picturePath2: " +picturePath);
                multipart.addFilePart("file", new File(picturePath));
            } else {
                Log.d("CM_CallAPIServerUpload", "processing picturePath: " +picturePath);
                multipart.addFilePart("file", new File(picturePath));

            }

            // finish completes the request and returns the reply as a list of strings, each
            // handled separately below.
            List<String> response = multipart.finish();
            Bundle bundle = new Bundle();
            bundle.putString("action", action);
            bundle.putString("filepath", picturePath);
            // Later lines overwrite earlier keys, and reply keys named "action" or "filepath"
            // replace the values set above.
            for (String line : response) {
                Log.d("CM_CallAPIServerUpload", "Upload Files Response:::" + line);
                try {
                    JSONObject jsonObject = new JSONObject(line);
                    Iterator<String> iter = jsonObject.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jsonObject.getString(key);
                        bundle.putString(key, value);
                        Log.d("CM_CallAPIServerUpload", "adding to bundle key: " + key + " value: " + value);
                    }
                } catch (Exception e) {
                    // A line that is not JSON is only logged; the other lines are still merged and
                    // the message is still sent.
                    Log.d(logTag, "Result parsing error :" + e.getMessage());
                }

            }
            // Uses what 1 and the same object as CallApiTask, so one handler can serve both tasks.
            Message msg = handler.obtainMessage(1, "now=1");
            msg.setData(bundle);
            msg.sendToTarget();
        } catch (Exception e) {
            // Reached when MultipartUtility fails, the file can't be added, or too few values were
            // passed.
            Log.d(logTag, "CallAPI error :" + e.getMessage());
            // The failure reaches the handler the way CallApiTask reports one, as code "-22".
            if (handler != null) {
                Bundle bundle = new Bundle();
                bundle.putString("action", action);
                bundle.putString("code", "-22");
                Message msg = handler.obtainMessage(1, "now=1");
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
        // Always null; the outcome reaches callers only through the handler.
        return null;

    }

    /**
     * Must be called before execute, as start does.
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
