// Stand-in for strongSwan for Android's VpnProfile (org.strongswan.android.data, not served here).
package org.strongswan.android.data;

import java.util.UUID;

public class VpnProfile {
    private long id = -1;
    private UUID uuid;
    private String name;
    private String gateway;
    private VpnType vpnType;
    private String username;
    private String password;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** Two profiles are the same profile when their UUIDs are equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VpnProfile)) return false;
        // Two profiles with a null UUID are never equal here, even with the same id, while
        // strongSwan's VpnProfile then compares ids.
        return uuid != null && uuid.equals(((VpnProfile) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public String toString() {
        return "VpnProfile{id=" + id + ", uuid=" + uuid + ", name=" + name + "}";
    }
}
