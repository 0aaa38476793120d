/*
 * Listener of a screen's or service's own request socket: on connect it sends the request waiting
 * to go out (none while it is null), each text reply is handed to the main-thread handler, binary
 * frames and disconnects are ignored and errors are only logged.
 */
package com.galrarel.androidtrade.websocket;

import android.os.Handler;

import com.galrarel.androidtrade.util.Mylog;

public abstract class RequestReplyListener implements WebSocketClient.Listener {
    private final Handler handler;
    private final String logName;

    /** logName starts the error log line ("<logName> socket error: ..."). */
    protected RequestReplyListener(Handler handler, String logName) {
        this.handler = handler;
        this.logName = logName;
    }

    /** The socket this listener reports for. */
    protected abstract WebSocketClient socket();

    /** The request to send once connected; null sends nothing. */
    protected abstract String request();

    /** Called on the handler's thread with each text reply. */
    protected abstract void onReply(String message);

    @Override
    public void onConnect() {
        String request = request();
        if (request != null) {
            socket().send(request);
        }
    }

    @Override
    public void onMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onReply(message);
            }
        });
    }

    @Override
    public void onMessage(byte[] data) {
    }

    @Override
    public void onDisconnect(int code, String reason) {
    }

    @Override
    public void onError(Exception error) {
        Mylog.myLog(logName + " socket error: " + error);
    }
}
