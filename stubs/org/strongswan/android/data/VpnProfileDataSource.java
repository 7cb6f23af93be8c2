// Stand-in for strongSwan for Android's VpnProfileDataSource (org.strongswan.android.data, not served here).
package org.strongswan.android.data;

public interface VpnProfileDataSource {
    String KEY_ID = "_id";
    String KEY_UUID = "_uuid";

    VpnProfileDataSource open();

    void close();

    /** The stored profile with this UUID, or null. */
    VpnProfile getVpnProfile(String uuid);

    /** The stored profile with this id, or null. */
    VpnProfile getVpnProfile(long id);

    /** Stores the profile and sets its id; null when it could not be stored. */
    VpnProfile insertProfile(VpnProfile profile);

    boolean deleteVpnProfile(VpnProfile profile);
}
