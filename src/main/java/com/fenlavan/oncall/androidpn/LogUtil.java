package com.fenlavan.oncall.androidpn;

/**
 * Util class for logging.
 */
public class LogUtil {

    /**
     * The tag is the class's simple name after "Androidpn_", e.g. "Androidpn_LogUtil".
     */
    public static String makeLogTag(Class cls) {
        return "Androidpn_" + cls.getSimpleName();
    }

}
