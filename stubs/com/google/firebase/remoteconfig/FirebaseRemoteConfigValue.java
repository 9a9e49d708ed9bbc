// Stand-in for Firebase Remote Config's value (not served by the registry): an unset value reads as
// false, 0 and "".
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigValue {
    private final String value;

    FirebaseRemoteConfigValue(String value) {
        this.value = value;
    }

    public boolean asBoolean() {
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    public long asLong() {
        if (value == null || value.isEmpty()) return 0L;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + value + "] cannot be converted to a long.", e);
        }
    }

    public String asString() {
        return value == null ? "" : value;
    }
}
