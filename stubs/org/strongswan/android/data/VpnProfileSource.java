// Stand-in for strongSwan for Android's VpnProfileSource (org.strongswan.android.data, not served here):
// stores VPN profiles in an SQLite database of the app.
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.UUID;

public class VpnProfileSource implements VpnProfileDataSource {
    private static final String DATABASE_NAME = "strongswan.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "vpnprofile";
    private static final String KEY_NAME = "name";
    private static final String KEY_GATEWAY = "gateway";
    private static final String KEY_VPN_TYPE = "vpn_type";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String[] COLUMNS = {KEY_ID, KEY_UUID, KEY_NAME, KEY_GATEWAY, KEY_VPN_TYPE, KEY_USERNAME, KEY_PASSWORD};

    private final DatabaseHelper helper;
    private SQLiteDatabase database;

    public VpnProfileSource(Context context) {
        helper = new DatabaseHelper(context.getApplicationContext());
    }

    @Override
    public VpnProfileDataSource open() {
        database();
        return this;
    }

    @Override
    public void close() {
        helper.close();
        database = null;
    }

    @Override
    public VpnProfile getVpnProfile(String uuid) {
        if (uuid == null) return null;
        return query(KEY_UUID, uuid);
    }

    @Override
    public VpnProfile getVpnProfile(long id) {
        return query(KEY_ID, String.valueOf(id));
    }

    private VpnProfile query(String key, String value) {
        try (Cursor cursor = database().query(TABLE, COLUMNS, key + " = ?", new String[]{value}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            VpnProfile profile = new VpnProfile();
            profile.setId(cursor.getLong(0));
            profile.setUuid(UUID.fromString(cursor.getString(1)));
            profile.setName(cursor.getString(2));
            profile.setGateway(cursor.getString(3));
            profile.setVpnType(cursor.isNull(4) ? null : VpnType.valueOf(cursor.getString(4)));
            profile.setUsername(cursor.getString(5));
            profile.setPassword(cursor.getString(6));
            return profile;
        }
    }

    @Override
    public VpnProfile insertProfile(VpnProfile profile) {
        if (profile.getUuid() == null) profile.setUuid(UUID.randomUUID());
        ContentValues values = new ContentValues();
        values.put(KEY_UUID, profile.getUuid().toString());
        values.put(KEY_NAME, profile.getName());
        values.put(KEY_GATEWAY, profile.getGateway());
        // Stores the enum constant's name, such as IKEV2_EAP, where strongSwan writes the type's
        // own identifier string.
        values.put(KEY_VPN_TYPE, profile.getVpnType() == null ? null : profile.getVpnType().name());
        values.put(KEY_USERNAME, profile.getUsername());
        values.put(KEY_PASSWORD, profile.getPassword());
        long id = database().insert(TABLE, null, values);
        if (id == -1) return null;
        profile.setId(id);
        return profile;
    }

    @Override
    public boolean deleteVpnProfile(VpnProfile profile) {
        if (profile == null || profile.getUuid() == null) return false;
        return database().delete(TABLE, KEY_UUID + " = ?", new String[]{profile.getUuid().toString()}) > 0;
    }

    /**
     * Opens the database on first use and again after close(), so queries work without open();
     * strongSwan's source needs open() before any query.
     */
    private SQLiteDatabase database() {
        if (database == null || !database.isOpen()) database = helper.getWritableDatabase();
        return database;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    KEY_UUID + " TEXT UNIQUE NOT NULL, " +
                    KEY_NAME + " TEXT, " +
                    KEY_GATEWAY + " TEXT, " +
                    KEY_VPN_TYPE + " TEXT, " +
                    KEY_USERNAME + " TEXT, " +
                    KEY_PASSWORD + " TEXT)");
        }

        /**
         * Only schema version 1 exists, so nothing is migrated; strongSwan's helper upgrades older
         * schemas here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
