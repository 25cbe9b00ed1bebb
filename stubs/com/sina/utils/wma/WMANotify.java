/*
 * Stand-in for the SMS library's callback interface (outside code that can't be had).
 * The game implements it to learn the result of each SMS it asked WMASender to send.
 */
package com.sina.utils.wma;

public interface WMANotify {

    void NotifyWMAResult(String receiver, String msg, String smsc, boolean result);
}
