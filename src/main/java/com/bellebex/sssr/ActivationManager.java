/*
 * Stores the app's activation state in a private SharedPreferences file, and only a successful
 * check by the licence server can write it. validateCodeOnline reads the device id on the caller's
 * thread. It then POSTs the code and that id to the "activate.php" endpoint on a new thread, and
 * saves the flag, code, type and time when both the HTTP status and the JSON reply agree.
 * isActivated, getCurrentActivationCode and getActivationInfo only read what that write left. The
 * callback always runs on the worker thread, never on the main thread.
 */
package com.bellebex.sssr;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 应用激活：激活状态只由授权服务器的验证结果写入。
 */
public class ActivationManager {
    private static final String TAG = "ActivationManager";
    private static final String PREF_NAME = "app_activation";
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_CODE = "activation_code";
    private static final String KEY_TYPE = "activation_type";
    private static final String KEY_TIME = "activation_time";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * Called exactly once per validateCodeOnline call, from the worker thread; on a network or
     * parse failure success is false and type is null.
     */
    public interface ActivationCallback {
        void onResult(boolean success, String message, String type);
    }

    private final Context context;
    private final SharedPreferences prefs;

    public ActivationManager(Context context) {
        // Keeping the application context means this object never holds the passed-in Activity,
        // even while a validation thread outlives it.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isActivated() {
        String code = getCurrentActivationCode();
        // Both parts must hold, so a stored flag with a missing or empty code still reads as not
        // activated.
        return prefs.getBoolean(KEY_ACTIVATED, false) && code != null && !code.isEmpty();
    }

    public String getCurrentActivationCode() {
        return prefs.getString(KEY_CODE, null);
    }

    public String getActivationInfo() {
        // Before any activation the stored time defaults to 0, so this formats the epoch instant
        // in the device's time zone and the type shows as an empty string.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                .format(new Date(prefs.getLong(KEY_TIME, 0)));
        return "已激活 (" + prefs.getString(KEY_TYPE, "") + ", " + time + ")";
    }

    public String getDeviceId() {
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID wins whenever it is non-empty; the stored id is only consulted when it is
        // null or empty.
        if (deviceId != null && !deviceId.isEmpty()) {
            return deviceId;
        }
        deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            // Generated once and persisted, so later calls return the same id for as long as these
            // preferences last.
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * 在后台线程把激活码和设备ID发给授权服务器，服务器确认后才保存激活状态。
     */
    public void validateCodeOnline(String code, ActivationCallback callback) {
        // Read before the thread starts, so any first-time id write happens on the calling thread.
        String deviceId = getDeviceId();
        new Thread(() -> {
            // The "sssr.baseUrl" system property overrides the build's base URL, which is how the
            // tests aim this at local servers; the base must end in a slash because "activate.php"
            // is appended directly.
            String url = System.getProperty("sssr.baseUrl", BuildConfig.BASE_URL) + "activate.php";
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(BuildConfig.CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(BuildConfig.READ_TIMEOUT, TimeUnit.MILLISECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(new FormBody.Builder()
                            .add("code", code)
                            .add("device_id", deviceId)
                            .build())
                    .build();
            // try-with-resources closes the response body; a body that is not JSON throws here and
            // is reported through the catch like a network error.
            try (Response response = client.newCall(request).execute()) {
                JSONObject result = new JSONObject(response.body().string());
                // A reply only counts as success when the status is 2xx and "success" is true; a
                // missing field or an error status with success true both fail.
                boolean success = response.isSuccessful() && result.optBoolean("success", false);
                String message = result.optString("message", success ? "激活成功" : "激活失败");
                String type = result.optString("type", "");
                // Nothing is written on failure, so a refused code leaves any earlier activation
                // in place.
                if (success) {
                    prefs.edit()
                            .putBoolean(KEY_ACTIVATED, true)
                            .putString(KEY_CODE, code)
                            .putString(KEY_TYPE, type)
                            .putLong(KEY_TIME, System.currentTimeMillis())
                            .apply();
                }
                Log.d(TAG, "激活验证结果: " + success + " - " + message);
                // The callback runs on this worker thread, so a caller that touches views has to
                // move that work to the main thread itself.
                callback.onResult(success, message, type);
            } catch (Exception e) {
                Log.e(TAG, "激活验证失败", e);
                // Unlike the success path, where a missing type becomes an empty string, type is
                // null here.
                callback.onResult(false, "网络错误: " + e.getMessage(), null);
            }
        }).start();
    }
}
