/*
 * Maps each application status to a two-character code, and maps a code back to its status.
 */
package com.synolor.gegw.aoi.protocol;

public enum AppStatus {

    Online("01"), Offline("00"), Install("10"), Uninstall("11");

    String value;

    private AppStatus(String val) {
        this.value = val;
    }

    /**
     * Codes other than "01", "00" and "10" map to Uninstall, and so does null.
     */
    public static AppStatus fromValue(String val) {
        return "01".equals(val) ? Online : ("00".equals(val) ? Offline : ("10"
                .equals(val) ? Install : Uninstall));
    }

    @Override
    public final String toString() {
        return value;
    }
}
