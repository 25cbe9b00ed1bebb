/*
 * Stand-in for the SMS library's sender (outside code that can't be had). It is a billing
 * stand-in: nothing is sent and nothing is paid, so every message is reported back as failed,
 * asynchronously, the way a real send reports once the network answers.
 */
package com.sina.utils.wma;

public class WMASender {

    private final WMANotify notify;

    private String connection;

    public WMASender(WMANotify notify) {
        this.notify = notify;
    }

    public void setConnection(String connection) {
        this.connection = connection;
    }

    public void addSendMsg(final String number, final String text, final String smsc) {
        new Thread() {
            public void run() {
                notify.NotifyWMAResult(number, text, smsc, false);
            }
        }.start();
    }
}
