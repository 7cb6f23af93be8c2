// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase:firebase-config, not served here).
// Defaults are parsed from the app's XML resource; fetchAndActivate activates what RemoteConfigServer holds.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    /** A defaults resource that could not be read yet because no application was running. */
    private int pendingDefaultsResId;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** Every fetch goes to the stand-in server side, whatever the minimum fetch interval. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads the {@code <defaultsMap><entry><key/><value/></entry></defaultsMap>} resource at once. */
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        pendingDefaultsResId = resourceId;
        readPendingDefaults();
        return Tasks.forResult(null);
    }

    /** Activates the values RemoteConfigServer holds; the result is true when they changed the activated values. */
    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = RemoteConfigServer.values();
        boolean changed = !fetched.equals(activated);
        activated.clear();
        activated.putAll(fetched);
        return Tasks.forResult(changed);
    }

    /** The activated value, else the default, else the static value ("" / false / 0). */
    public synchronized FirebaseRemoteConfigValue getValue(String key) {
        readPendingDefaults();
        if (activated.containsKey(key)) return new FirebaseRemoteConfigValue(activated.get(key), FirebaseRemoteConfigValue.SOURCE_REMOTE);
        if (defaults.containsKey(key)) return new FirebaseRemoteConfigValue(defaults.get(key), FirebaseRemoteConfigValue.SOURCE_DEFAULT);
        return new FirebaseRemoteConfigValue("", FirebaseRemoteConfigValue.SOURCE_STATIC);
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }

    public long getLong(String key) {
        return getValue(key).asLong();
    }

    private void readPendingDefaults() {
        if (pendingDefaultsResId == 0) return;
        Context context = ActivityThread.currentApplication();
        if (context == null) return;
        Map<String, String> read = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(pendingDefaultsResId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not read the defaults resource", e);
            return;
        }
        defaults.clear();
        defaults.putAll(read);
        pendingDefaultsResId = 0;
    }
}
