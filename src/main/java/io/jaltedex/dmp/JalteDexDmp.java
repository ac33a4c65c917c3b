/*
 * Collects device, app and session details and posts them as JSON events to a JalteDex collection
 * endpoint. A single shared instance is configured by startTracking, which fills staticInfo, opens
 * the preference store and registers an activity-lifecycle handler. That handler sends a "views"
 * event when the app returns to the foreground and an "acquaintances" event with the visible
 * duration when it goes to the background. Events are sent through trackAction, which merges a
 * snapshot of staticInfo with per-call values from prepareCommonInfo and the caller's extra data,
 * then posts the result on a background thread. A session id kept in the preferences is reused
 * while events keep arriving within the session lifetime.
 */
package io.jaltedex.dmp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * JalteDex analytics integration entry point
 */
@SuppressWarnings("unused")
public class JalteDexDmp
{
    /**
     * Session timeout in milliseconds: 720000 ms is 12 minutes without an event before
     * getCurrentSession starts a new id.
     */
    private static final long SESSION_LIFETIME = 720000;

    /**
     * Set by startTracking and cleared by stopTracking; trackAction silently drops events while it
     * is false.
     */
    private boolean enabled;
    private Application application;
    private SharedPreferences sharedPreferences;
    private ApplicationLifecycleHandler lifecycleHandler;
    /**
     * Foreground start time in milliseconds, reset by the lifecycle handler on each return to the
     * foreground and used to compute the duration sent when the app goes to the background.
     */
    private long startTime = new Date().getTime();

    /**
     * Values attached to every event. Background threads (gaid) and setEmail write to it while
     * holding a lock on the map itself, which is why prepareCommonInfo copies it under the same
     * lock.
     */
    private final HashMap<String, Object> staticInfo = new HashMap<>();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile JalteDexDmp instance;

    public static JalteDexDmp getInstance() {
        if (instance == null) {
            synchronized (JalteDexDmp.class) {
                if (instance == null) {
                    instance = new JalteDexDmp();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the stored id if its tick is under SESSION_LIFETIME old, otherwise stores a new one.
     * With a tick 11 minutes old the id is reused; at 13 minutes a fresh UUID replaces it. Returns
     * null before startTracking has opened the preferences.
     */
    private String getCurrentSession()
    {
        if (sharedPreferences == null) {
            return null;
        }

        String id = sharedPreferences.getString("session-id", null);

        if (id != null) {
            long tick = sharedPreferences.getLong("session-tick", 0);
            // A tick of 0 means none was ever stored, so the id counts as expired.
            if (tick != 0 && new Date().getTime() - tick < SESSION_LIFETIME) {
                return id; // existing session
            }
        }

        id = UUID.randomUUID().toString().toLowerCase();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("session-id", id);
        edit.putLong("session-tick", new Date().getTime());
        edit.apply();

        return id;
    }

    /**
     * Only values that need no Context are filled here; app-specific values wait for
     * startTracking.
     */
    private JalteDexDmp()
    {
        staticInfo.put("device", Helper.getDeviceName());
        staticInfo.put("os", Helper.getOs());
        staticInfo.put("cpu", Helper.getCpuCores());
    }

    public void startTracking(final Application application)
    {
        // Calling again with the same Application does nothing. A different Application first
        // stops tracking the previous one, so only one lifecycle handler stays registered.
        if (enabled) {
            if (this.application == application)
                return;
            stopTracking();
        }

        enabled = true;
        this.application = application;
        this.lifecycleHandler = new ApplicationLifecycleHandler(this, application);

        // The preference store is opened once and kept after stopTracking, so the session, pid and
        // launch flag survive a restart of tracking.
        if (sharedPreferences == null)
            sharedPreferences = application.getSharedPreferences("com.jaltedex.dmp", Context.MODE_PRIVATE);

        int[] screenSize = Helper.getScreenSize(application);
        if (screenSize != null) {
            staticInfo.put("screenx", screenSize[0]);
            staticInfo.put("screeny", screenSize[1]);
        }

        staticInfo.put("appid", application.getPackageName());

        try {
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            staticInfo.put("appv", pInfo.versionName);
            staticInfo.put("appvc", Integer.toString(pInfo.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        staticInfo.put("uid", Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID));

        // A pid already set by setEmail in this process wins over the saved copy.
        if (!staticInfo.containsKey("pid")) {
            String saved = sharedPreferences.getString("pid", null);
            if (saved != null)
                staticInfo.put("pid", saved);
        }

        // The advertising-id lookup can block, so it runs off the calling thread. The first
        // "views" event is sent from the same task after the lookup, so it carries gaid when one
        // was obtained.
        AsyncTask.execute(() -> {
            try {
                AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(application);
                if (idInfo != null) {
                    String id = idInfo.getId();
                    if (id != null)
                        synchronized (staticInfo) { staticInfo.put("gaid", id); }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The flag is written before sending, so only the first tracked launch for this
            // preference store gets event "install"; later launches send a plain "views".
            if (!sharedPreferences.getBoolean("launched-before", false)) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                edit.putBoolean("launched-before", true);
                edit.apply();

                HashMap<String, Object> addData = new HashMap<>();
                addData.put("event", "install");
                trackAction("views", addData);
            }

            else {
                trackAction("views");
            }
        });
    }

    /**
     * Unregisters the lifecycle callbacks and forgets the Application; staticInfo and the
     * preference store are kept for a later startTracking.
     */
    public void stopTracking()
    {
        if (!enabled)
            return;

        enabled = false;

        if (lifecycleHandler != null) {
            lifecycleHandler.dispose();
            lifecycleHandler = null;
        }

        application = null;
    }

    public void setEmail(final String plain)
    {
        String final_id;
        String emailParts[] = plain.split("@");
        String emailSuffix = emailParts.length > 1 ? "@" + emailParts[1] : "";

        String sha = Helper.getSha256Hash(plain);
        final_id = sha != null ? "email:" + sha + emailSuffix : "email:" + plain;

        synchronized (staticInfo) { staticInfo.put("pid", final_id); }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("pid", final_id);
        edit.apply();
    }

    /**
     * setEmail runs first, so the "signup" event sent to "pids" already carries the new pid.
     */
    public void trackRegistration(final String email)
    {
        setEmail(email);
        HashMap<String, Object> addData = new HashMap<>();
        addData.put("event", "signup");
        trackAction("pids", addData);
    }

    /**
     * Builds a nested purchase payload: actionField.id holds the transaction id, or "unknown" when
     * it is null or empty. Products holds one item with the price as a string (9.5 becomes "9.5"),
     * and the currency is upper-cased, so currency must not be null.
     */
    public void trackPurchase(final String item, final String transactionId, final double cost, final String currency) {
        HashMap<String, Object> addData = new HashMap<>();
        HashMap<String, Object> hsPurchase = new HashMap<>();
        HashMap<String, Object> hsActionField = new HashMap<>();
        hsActionField.put("id", (!(transactionId == null || transactionId.isEmpty()) ? transactionId : "unknown"));
        hsPurchase.put("actionField", hsActionField);
        List<HashMap<String, Object>> itemList = new ArrayList<>();
        HashMap<String, Object> cItem = new HashMap<>();
        cItem.put("id", item);
        cItem.put("price", Double.toString(cost));
        itemList.add(cItem);
        hsPurchase.put("products", itemList);
        addData.put("purchase", hsPurchase);
        addData.put("currencyCode", currency.toUpperCase());
        trackAction("ecommerce.purchase", addData);
    }

    /**
     * Sends custom event to JalteDex
     *
     * @param action    Action name
     */
    public void trackAction(final String action) {
        trackAction(action, null);
    }

    /**
     * Sends custom event to JalteDex
     *
     * @param action    Action name
     * @param addData   Optional extra data
     */
    public void trackAction(final String action, final HashMap<String, Object> addData)
    {
        if (!enabled)
            return;

        // Extra data is applied after the common info, so a caller key such as "duration"
        // overrides a common key with the same name.
        HashMap<String, Object> data = new HashMap<>(prepareCommonInfo());
        if (addData != null) {
            for (String key : addData.keySet()) {
                data.put(key, addData.get(key));
            }
        }

        // Ticked after prepareCommonInfo read the session, so that a session can expire.
        tickSession(); // postpone session expiration

        final JSONObject json = new JSONObject(data);

        // The POST runs on the shared background executor with the action name as the last URL
        // path segment. Failures are only printed and nothing is retried.
        AsyncTask.execute(() -> {
            try {
                URL url = new URL("https://data.jaltedex.io/actions/" + action);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(60000);
                conn.setDoOutput(true);
                PrintWriter writer = new PrintWriter(conn.getOutputStream());
                writer.print(json.toString());
                writer.close();
                // Reading the response code makes the connection send the request and wait for the
                // reply; the body is not read.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Refreshes only the timestamp, keeping the current session id alive for another
     * SESSION_LIFETIME.
     */
    private void tickSession() {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong("session-tick", new Date().getTime());
        edit.apply();
    }

    private static class Helper {
        /**
         * Avoids repeating the maker when the model already starts with it: maker "X" and model "X
         * 10" give "X 10", not "X X 10".
         */
        static String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer)) {
                return model;
            }
            return manufacturer + " " + model;
        }
        static String getOs() {
            return "Android SDK " + Build.VERSION.SDK_INT;
        }
        /**
         * Counts entries named cpu followed by digits in the sysfs cpu directory and takes the
         * larger of that count and availableProcessors. Eight entries with 4 reported processors
         * yields 8, and any exception falls back to availableProcessors.
         */
        static int getCpuCores() {
            try {
                class CpuFilter implements FileFilter {
                    @Override
                    public boolean accept(File pathname) {
                        if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                            return true;
                        }
                        return false;
                    }
                }
                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new CpuFilter());
                int files_cnt = 0;
                if (files != null)
                    files_cnt = files.length;
                return Math.max(files_cnt, Runtime.getRuntime().availableProcessors());
            } catch(Exception e) {
                return Runtime.getRuntime().availableProcessors();
            }
        }
        /**
         * Hashes the default-charset bytes and formats the 32-byte digest as hex zero-padded to 64
         * characters (32 << 1), so leading zero bytes are kept. Returns null if SHA-256 is
         * unavailable.
         */
        static String getSha256Hash(String value) {
            String result = null;
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.reset();
                byte[] buffer = sha.digest(value.getBytes());
                BigInteger bigInt = new BigInteger(1, buffer);
                result = String.format("%0" + (buffer.length << 1) + "X", bigInt).toLowerCase();
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            }
            return result;
        }
        /**
         * Returns the display size in pixels as portrait width then height. In landscape the axes
         * are swapped, so a 2400x1080 landscape reading is stored as [1080, 2400]. Returns null
         * without a window manager.
         */
        static int[] getScreenSize(Context context) {
            int[] result = new int[2];
            int orientation = context.getResources().getConfiguration().orientation;
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null)
                return null;
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(point); // since API 17
            } else {
                display.getSize(point); // only before API 17
            }
            int pX = point.x;
            int pY = point.y;
            result[0] = orientation == Configuration.ORIENTATION_PORTRAIT ? pX : pY;
            result[1] = orientation == Configuration.ORIENTATION_PORTRAIT ? pY : pX;
            return result;
        }
    }

    /**
     * Detects foreground and background changes by counting started activities. A stop caused by a
     * configuration change, such as a rotation, is not reported as leaving the app.
     */
    private static class ApplicationLifecycleHandler implements Application.ActivityLifecycleCallbacks
    {
        private final JalteDexDmp dmp;
        private final Application application;

        private int activityReferences = 0;
        private boolean isActivityChangingConfigurations = false;
        /**
         * Starts false, so the first activity start after startTracking sends nothing; the launch
         * event comes from startTracking itself.
         */
        private boolean applicationInBackground = false;

        /**
         * The most recently started activity, read by prepareCommonInfo to measure the page size.
         */
        private Activity currentActivity;

        ApplicationLifecycleHandler(JalteDexDmp dmp, Application application)
        {
            this.dmp = dmp;
            this.application = application;
            this.application.registerActivityLifecycleCallbacks(this);
        }

        void dispose()
        {
            application.unregisterActivityLifecycleCallbacks(this);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = activity;

            // Only the 0-to-1 transition counts as entering the foreground, and only after a real
            // move to the background was recorded.
            if (++activityReferences == 1 && !isActivityChangingConfigurations) {
                if (applicationInBackground) {
                    applicationInBackground = false;
                    dmp.startTime = new Date().getTime();
                    dmp.trackAction("views");
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (currentActivity == activity) {
                currentActivity = null;
            }

            // Kept so that the following start of the recreated activity is also not treated as a
            // return to the foreground.
            isActivityChangingConfigurations = activity.isChangingConfigurations();
            // Clamped at zero, so stops without matching starts, such as activities started before
            // registration, cannot make the count negative.
            if (activityReferences != 0) {
                activityReferences = Math.max(activityReferences - 1, 0);
            }
            if (activityReferences == 0 && !isActivityChangingConfigurations) {
                if (!applicationInBackground) {
                    applicationInBackground = true;
                    HashMap<String, Object> addData = new HashMap<>();
                    // Duration in seconds since the last foreground start: 330000 ms gives 330.0.
                    addData.put("duration", (new Date().getTime() - dmp.startTime) / 1000.0);
                    dmp.trackAction("acquaintances", addData);
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Builds the per-event fields on top of a locked copy of staticInfo. It adds session, local
     * time in milliseconds, UTC offset in minutes and language. While an Application is set it
     * also adds connection type, carrier, charging state, battery fraction and orientation, and it
     * ends with the page size.
     */
    private HashMap<String, Object> prepareCommonInfo()
    {
        HashMap<String, Object> data;
        synchronized (staticInfo) { data = new HashMap<>(staticInfo); }
        String session = getCurrentSession();
        if (session != null)
            data.put("session", session);

        data.put("localtime", new Date().getTime());
        // The offset is converted from milliseconds to minutes, so UTC+2 gives 7200000 / 1000 / 60
        // = 120.
        data.put("timeoffset", TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60);
        data.put("language", Locale.getDefault().getLanguage());

        if (application != null)
        {
            try {
                ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        switch (activeNetwork.getType()) {
                            case ConnectivityManager.TYPE_WIFI:
                                data.put("connectiontype", "wifi");
                                break;
                            case ConnectivityManager.TYPE_BLUETOOTH:
                                data.put("connectiontype", "bluetooth");
                                break;
                            case ConnectivityManager.TYPE_ETHERNET:
                                data.put("connectiontype", "ethernet");
                                break;
                            case ConnectivityManager.TYPE_MOBILE:
                                data.put("connectiontype", "cellular");
                                break;
                            default:
                                data.put("connectiontype", "other");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                TelephonyManager manager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    String carrierName = manager.getNetworkOperatorName();
                    if (carrierName != null && !carrierName.isEmpty()) {
                        data.put("carrier", carrierName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver returns the last sticky battery intent without
            // subscribing to updates.
            Intent batteryStatus = application.registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;
                data.put("charging", isCharging);
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Battery is level divided by scale: 45 / 100 gives 0.45.
                data.put("battery", (float) level / scale);
            }

            int orientation = application.getResources().getConfiguration().orientation;
            // Any orientation other than portrait, including undefined, is reported as landscape.
            data.put("orientation", orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape");
        }

        if (lifecycleHandler != null) {
            Activity act = lifecycleHandler.currentActivity;
            if (act != null) {
                Window wnd = act.getWindow();
                if (wnd != null) {
                    View view = wnd.getDecorView().getRootView();
                    if (view != null) {
                        // Zero sizes, as before the first layout, are skipped so the screen-size
                        // fallback below applies.
                        if (view.getWidth() != 0)
                            data.put("pagex", view.getWidth());
                        if (view.getHeight() != 0)
                            data.put("pagey", view.getHeight());
                    }
                }
            }
        }

        // Without a measured page size the screen size is used; if the screen size is missing too,
        // the key holds null.
        if (data.get("pagex") == null)
            data.put("pagex", data.get("screenx"));
        if (data.get("pagey") == null)
            data.put("pagey", data.get("screeny"));

        return data;
    }

}
