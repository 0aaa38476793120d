/*
 * Session flags shared between screens: the stop/limit group mode of the account in use, whether
 * the update check is still due in this process, and whether the same user logged in again.
 */
package com.galrarel.androidtrade.bean;

public class TradeStatic {

    /** StopLimitMode of the logged-in account, or IsGroup of the customer a sales user acts for. */
    public static String isgroup;
    /** True until LoginActivity has started the one update check of this process. */
    public static boolean isTellUp = true;
    /** Cleared by LoginActivity when a different user logs in. */
    public static boolean isSameUser = true;

    private TradeStatic() {
    }
}
