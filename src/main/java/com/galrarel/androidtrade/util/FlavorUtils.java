/*
 * Build-flavour checks. This build is the "jb" flavour (R package com.galrarel.android.jb), so
 * isJb() is true and every other check is false.
 */
package com.galrarel.androidtrade.util;

/**
 * Each check returns a constant and reads no state, so branches on them are fixed for this build:
 * code guarded by isJb() always runs, and code guarded by any other check never does.
 */
public class FlavorUtils {

    /**
     * The constructor is private, so only the static checks are used and no instance can be
     * created from outside the class.
     */
    private FlavorUtils() {
    }

    public static boolean isJb() {
        return true;
    }

    public static boolean isDifeng() {
        return false;
    }

    public static boolean isEunitedCapital() {
        return false;
    }

    public static boolean isGfa() {
        return false;
    }

    public static boolean isGfaInvest() {
        return false;
    }

    public static boolean isNericoBrothers() {
        return false;
    }

    public static boolean isEastern() {
        return false;
    }

    public static boolean isYjt() {
        return false;
    }

    public static boolean isPrimegreat() {
        return false;
    }

    public static boolean isDf() {
        return false;
    }

    public static boolean isWt() {
        return false;
    }

    public static boolean isTs() {
        return false;
    }

    public static boolean isWljy() {
        return false;
    }

    public static boolean isGoldVista() {
        return false;
    }
}
