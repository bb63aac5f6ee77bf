/*
 * Starts vsapi in the background, waits for it to publish a session and server, then starts a
 * service. doInBackground sets the project config and polls vsapi's static fields, then messages
 * the handler; onPostExecute launches the service after that returns.
 */
package net.torverex.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fenmeto.jni.vsapi;

import net.torverex.android.ProjectConfig;
import net.torverex.android.StartActivity;
import net.torverex.android.service.service;

public class VsapiServer extends AsyncTask<Integer, Integer, Integer> {

    Handler m_handler;
    Activity activity;

    public VsapiServer(Handler handler, Activity act) {
        m_handler = handler;
        activity = act;
        new Sensor(activity);
    }

    @Override
    protected Integer doInBackground(Integer... params) {

        System.loadLibrary("vsapijni");
        ProjectConfig.setEnvironment(ProjectConfig.Environment.formal);
        ProjectConfig.setProject(ProjectConfig.Project.torverex);
        // vsapi runs on its own thread; this task only waits for sSession and msServer to be
        // filled.
        new Thread(new vsapi(activity, ProjectConfig.getServer())).start();
        Log.i("js671", "重启vsapi");

        // Wait for the session and server to be set; an interrupted sleep does not count as an attempt
        int i = 0;
        while (TextUtils.isEmpty(vsapi.sSession) || TextUtils.isEmpty(vsapi.msServer)) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }
            // Ten completed 500 ms sleeps, about 5 seconds, end the wait even if a field is still
            // empty.
            if (++i >= 10) {
                break;
            }
        }
        ProjectConfig.SetActualServer(vsapi.msServer);
        m_handler.sendEmptyMessage(StartActivity.MSG_VSAPI_STARTED);
        return null;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // This runs on the main thread only after doInBackground returns, so the service starts
        // after the wait loop.
        Intent locService = new Intent(activity, service.class);
        activity.startService(locService);
        super.onPostExecute(result);
    }
}
