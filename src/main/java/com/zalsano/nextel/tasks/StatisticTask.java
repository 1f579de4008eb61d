/*
 * Reports app and device details as a JSON PUT to the statistics URL from the stored config. The
 * details are the app version name, the OS release, the device model, the screen size in pixels,
 * and fixed platform and environment values. It returns true only when the server answers 200. Any
 * exception is logged and the result stays false. The database helper is released in finally.
 */
package com.zalsano.nextel.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ConfigModel;
import com.zalsano.nextel.network.Network;
import com.zalsano.nextel.network.NetworkRequest;
import com.zalsano.nextel.network.NetworkResponse;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class StatisticTask extends BaseAsyncTask<Boolean>{
    /**
     * These headers are static and filled once, and every request uses this same map.
     */
    private static final HashMap<String, String> headers = new HashMap<>();

    static {
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("EO-Event-Code", "860");
    }

    public StatisticTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(this.getContext(), SQLiteDataHelper.class);
        // Stays false unless an exact 200 arrives. Every exception leaves it false.
        Boolean result = false;
        try {
            ConfigModel config = dbHelper.getConfigDAO().queryForId(0);
            // Reads the app's own version name from its package info.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int measuredWidth, measuredHeight;

            // Display.getSize exists from API 13 onward. Older devices fall back to getWidth and
            // getHeight.
            if (android.os.Build.VERSION.SDK_INT >= 13) {
                Point size = new Point();
                display.getSize(size);
                measuredWidth = size.x;
                measuredHeight = size.y;
            } else {
                measuredWidth = display.getWidth();  // deprecated
                measuredHeight = display.getHeight();  // deprecated
            }

            JSONObject statisticObject = new JSONObject();
            statisticObject.put("app-version", pInfo.versionName);
            statisticObject.put("os-version", android.os.Build.VERSION.RELEASE);
            statisticObject.put("device-name", android.os.Build.MODEL);
            statisticObject.put("screen-width", measuredWidth);
            statisticObject.put("screen-height", measuredHeight);
            // Both values are fixed for every report from this code.
            statisticObject.put("platform", 2);
            statisticObject.put("environment", 1);

            NetworkRequest request = new NetworkRequest(config.getStaticUrl(), null, NetworkRequest.Method.PUT, headers);
            request.setData(statisticObject.toString());
            NetworkResponse httpResponse = Network.doRequest(request);

            // Only exactly 200 counts. A 201 or 204 returns false.
            if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return result;
    }
}
