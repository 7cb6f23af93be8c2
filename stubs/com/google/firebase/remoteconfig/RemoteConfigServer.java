// The Remote Config stand-in's server side (stands in for the Firebase Remote Config backend, not reachable here):
// it holds nothing until a test or the start example puts values; fetchAndActivate copies them.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfigServer {
    private static final Map<String, String> VALUES = new HashMap<>();

    private RemoteConfigServer() {
    }

    public static synchronized void put(String key, String value) {
        VALUES.put(key, value);
    }

    public static synchronized void clear() {
        VALUES.clear();
    }

    static synchronized Map<String, String> values() {
        return new HashMap<>(VALUES);
    }
}
