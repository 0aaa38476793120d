/*
 * The app's WebSocket client, on Java-WebSocket. connect() returns at once and opens the socket
 * on a background thread, where all Listener callbacks run. The same instance can connect again
 * after a close or failure: each attempt gets its own inner connection, and only the current one
 * reports. Reports per attempt: onConnect when open, then text/binary frames; an attempt that never
 * opens ends with one onError, an open connection that the other side or the network ends gives
 * one onDisconnect. disconnect() reports nothing, and send() while not connected does nothing.
 * A new attempt within a second of a failed one waits out that second, so callers that reconnect
 * straight from onError do not spin while the server is unreachable.
 */
package com.galrarel.androidtrade.websocket;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import http.HttpHeader;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final long RETRY_PAUSE_MS = 1000;

    private final URI serverUri;
    private final Listener listener;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /** The connection attempt that may report; null when none is wanted. */
    private Connection current;
    /** When the last attempt ended without opening (System.currentTimeMillis), or 0. */
    private volatile long lastFailureAt;

    public WebSocketClient(URI uri, Listener listener, List<HttpHeader> extraHeaders) {
        this.serverUri = uri;
        this.listener = listener;
        if (extraHeaders != null) {
            // Raw lists are passed by some callers, so check each element.
            for (Object item : extraHeaders) {
                if (item instanceof HttpHeader) {
                    HttpHeader header = (HttpHeader) item;
                    if (header.getName() != null && header.getValue() != null) {
                        headers.put(header.getName(), header.getValue());
                    }
                }
            }
        }
    }

    /** Opens the socket in the background; does nothing while an attempt is open or opening. */
    public synchronized void connect() {
        if (current != null && !current.ended) {
            return;
        }
        final Connection connection = new Connection();
        current = connection;
        long wait = lastFailureAt + RETRY_PAUSE_MS - System.currentTimeMillis();
        if (wait <= 0) {
            connection.connect();
            return;
        }
        Thread delayed = new Thread(() -> {
            try {
                Thread.sleep(Math.min(wait, RETRY_PAUSE_MS));
            } catch (InterruptedException e) {
                return;
            }
            if (!connection.ended) {
                connection.connect();
            }
        }, "WebSocketRetryPause");
        delayed.setDaemon(true);
        delayed.start();
    }

    /** Closes the current connection, if any; safe from any thread and inside onMessage. */
    public void disconnect() {
        Connection connection;
        synchronized (this) {
            connection = current;
            current = null;
        }
        if (connection != null) {
            connection.ended = true;
            connection.close();
        }
    }

    /** Sends one text frame; dropped when not connected. */
    public void send(String text) {
        Connection connection;
        synchronized (this) {
            connection = current;
        }
        if (connection == null || text == null || !connection.isOpen()) {
            return;
        }
        try {
            connection.send(text);
        } catch (RuntimeException e) {
            // Closed between the check and the send: nothing is sent.
        }
    }

    public synchronized boolean isConnected() {
        return current != null && current.opened && !current.ended && current.isOpen();
    }

    private synchronized boolean isCurrent(Connection connection) {
        return connection == current;
    }

    /** One connection attempt. */
    private class Connection extends org.java_websocket.client.WebSocketClient {

        volatile boolean opened;
        volatile boolean ended;
        private volatile Exception lastError;

        Connection() {
            super(serverUri, new Draft_6455(), new LinkedHashMap<>(headers), CONNECT_TIMEOUT_MS);
            // Background threads must not keep a JVM host alive.
            setDaemon(true);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            opened = true;
            if (ended || !isCurrent(this)) {
                // disconnect() came before the socket existed, when close() could not act yet.
                close();
                return;
            }
            listener.onConnect();
        }

        @Override
        public void onMessage(String message) {
            if (!ended && isCurrent(this)) {
                listener.onMessage(message);
            }
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            if (!ended && isCurrent(this)) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }
        }

        @Override
        public void onError(Exception ex) {
            // A close follows every failure of the connection itself; it makes the one report.
            // Exceptions thrown by listener code leave the connection open and are only kept.
            lastError = ex;
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (ended) {
                return;
            }
            ended = true;
            if (!isCurrent(this)) {
                return;
            }
            if (opened) {
                listener.onDisconnect(code, reason);
            } else {
                lastFailureAt = System.currentTimeMillis();
                Exception error = lastError != null ? lastError
                        : new IOException("WebSocket connection failed: " + code + " " + reason);
                listener.onError(error);
            }
        }
    }
}
