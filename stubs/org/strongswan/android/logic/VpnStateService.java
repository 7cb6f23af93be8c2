// Stand-in for strongSwan for Android's VpnStateService (org.strongswan.android.logic, not served here).
// The IPsec tunnel is a device-level engine: this bound service only moves the state
// (connect: CONNECTING, then CONNECTED posted on the main looper; disconnect: DISABLED) and tells its listeners.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnProfileSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR,
        PASSWORD_MISSING,
        CERTIFICATE_UNAVAILABLE
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile State state = State.DISABLED;
    private volatile ErrorState errorState = ErrorState.NO_ERROR;
    private volatile VpnProfile profile;
    /** Counts connect and disconnect calls, so a CONNECTED posted for an older attempt is dropped. */
    private volatile long attempt;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        super.onDestroy();
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public VpnProfile getProfile() {
        return profile;
    }

    /** Connects the stored profile whose UUID the bundle holds under "_uuid". */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        // Looks the profile up itself, ignores fromScratch and starts no tunnel, where
        // strongSwan's service hands the bundle on to its VPN service.
        VpnProfile found = null;
        String uuid = profileInfo == null ? null : profileInfo.getString(VpnProfileDataSource.KEY_UUID);
        if (uuid != null) {
            VpnProfileSource source = new VpnProfileSource(this);
            source.open();
            found = source.getVpnProfile(uuid);
            source.close();
        }
        final long current = ++attempt;
        // An unknown or missing UUID gives GENERIC_ERROR and DISABLED at once; apart from
        // NO_ERROR, this is the only error state this stub sets.
        if (found == null) {
            errorState = ErrorState.GENERIC_ERROR;
            setState(State.DISABLED);
            return;
        }
        profile = found;
        errorState = ErrorState.NO_ERROR;
        setState(State.CONNECTING);
        handler.post(() -> {
            if (current == attempt && state == State.CONNECTING) setState(State.CONNECTED);
        });
    }

    public void disconnect() {
        // Goes straight to DISABLED and never through DISCONNECTING, which nothing in this stub
        // sets.
        attempt++;
        if (state != State.DISABLED) setState(State.DISABLED);
    }

    private void setState(State newState) {
        state = newState;
        Runnable tell = () -> {
            for (VpnStateListener listener : listeners) listener.stateChanged();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) tell.run();
        else handler.post(tell);
    }
}
