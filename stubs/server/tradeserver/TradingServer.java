/*
 * Stand-in for the trading server the app talks to: a WebSocket server on 127.0.0.1 (port 18080
 * by default) that answers every command the app sends (login, INIT, prices, charts, settings,
 * market and limit orders, positions, deals, account summaries, the sales customer list, the
 * online check) from its own state, pushes a price message every second to each /PRICE
 * connection, and serves app updates over HTTP on the next port (GET /version, GET /app.apk).
 *
 * Start: java tradeserver.TradingServer [wsPort [httpPort [apkFile versionCode]]]
 */
package tradeserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TradingServer {

    /** GETDEFAULTLOT replies wait this long: the home lot dialog must be laid out first. */
    private static final long LOT_REPLY_DELAY_MS = 250;
    private static final long SEED = 20240601L;
    private static final Map<String, String> PATHS = new HashMap<>();

    static {
        String[][] commands = {
                {"LOGIN", "LOGINNAME", "CHECKONLINE"},
                {"INIT", "INIT", "PRICE"},
                {"SETTING", "GETDEFAULTLOT", "UPDATEDEFAULTLOT", "UPDATESETTING"},
                {"ORDER", "NEWDEALORDER", "OPENDEALORDER", "DEALORDER", "TODAYDEALORDER", "CLOSETRADE",
                        "UPDATESTOPLIMIT", "LIMITORDER", "OPENLIMITORDER", "DELETELIMITORDER"},
                {"CUSTOMERSUMMARY", "CUSTOMERSUMMARY", "REFRESHCUSTOMERSUMMARY", "GETACCOUNTLIST"},
                {"CHART", "INITCHART", "ONECHART"}};
        for (String[] group : commands) {
            for (int i = 1; i < group.length; i++) {
                PATHS.put(group[i], group[0]);
            }
        }
    }

    private final int wsPort;
    private final int httpPort;
    private final Market market = new Market(SEED, System.currentTimeMillis());
    private final Ledger ledger = new Ledger(market);
    private final Socket socket;
    private final CountDownLatch listening = new CountDownLatch(1);
    private volatile Exception startError;
    private volatile boolean feedPaused;
    private volatile CountDownLatch lotGate;
    private volatile String failingCommand;
    private volatile String loginRefusal;
    private volatile boolean log;
    private volatile File apk;
    private volatile int apkVersion;
    private HttpServer http;
    private ScheduledExecutorService ticker;

    public TradingServer(int wsPort, int httpPort) {
        this.wsPort = wsPort;
        this.httpPort = httpPort;
        socket = new Socket(wsPort);
    }

    public static void main(String[] args) throws Exception {
        int wsPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : wsPort + 1;
        TradingServer server = new TradingServer(wsPort, httpPort);
        server.log = true;
        if (args.length > 3) {
            server.setApk(new File(args[2]), Integer.parseInt(args[3]));
        }
        server.start();
        System.out.println("trading server stand-in: ws://127.0.0.1:" + wsPort + ", http://127.0.0.1:" + httpPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    /** Starts both servers and the price feed; returns once both are listening. */
    public void start() throws IOException, InterruptedException {
        socket.start();
        if (!listening.await(10, TimeUnit.SECONDS) || startError != null) {
            socket.stop(0);
            throw new IOException("cannot listen on 127.0.0.1:" + wsPort, startError);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", this::serveHttp);
        http.start();
        ticker = Executors.newSingleThreadScheduledExecutor(daemon("price-feed"));
        long delay = 1000 - System.currentTimeMillis() % 1000;
        ticker.scheduleAtFixedRate(this::tick, delay, 1000, TimeUnit.MILLISECONDS);
        ticker.scheduleWithFixedDelay(this::flushQueuedFrames, 50, 50, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (ticker != null) {
            ticker.shutdownNow();
        }
        if (http != null) {
            http.stop(0);
        }
        try {
            socket.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- test hooks: state a user cannot create through the app ----

    /** The APK served at /app.apk and its version number served at /version. */
    public void setApk(File apk, int versionCode) {
        this.apk = apk;
        this.apkVersion = versionCode;
    }

    /** Closes every /PRICE connection (the app then shows its reconnect dialog and reconnects). */
    public void dropPriceConnections() {
        for (WebSocket conn : socket.getConnections()) {
            if (isPricePath(conn)) {
                conn.close();
            }
        }
    }

    /** Forgets the account's login ids, so CHECKONLINE answers "2" (login id unknown). */
    public void expireLogin(String account) {
        ledger.expireLogin(account);
    }

    /** Stops (true) or resumes (false) the price walk and the /PRICE pushes. */
    public void setFeedPaused(boolean paused) {
        feedPaused = paused;
    }

    /**
     * Requests with this COMMAND get no reply: their connection is closed instead, as by a server
     * that fails on them. Null answers every command again.
     */
    public void setFailingCommand(String command) {
        failingCommand = command;
    }

    /** Answers every LOGINNAME with this LoginResult alone, as a server refusing logins; null answers normally. */
    public void setLoginRefusal(String code) {
        loginRefusal = code;
    }

    /**
     * Holds GETDEFAULTLOT replies back until releaseLotReplies(), as a slow network would, so a
     * screen can lay itself out before the reply arrives (at most 10 s).
     */
    public void holdLotReplies() {
        lotGate = new CountDownLatch(1);
    }

    public void releaseLotReplies() {
        CountDownLatch gate = lotGate;
        lotGate = null;
        if (gate != null) {
            gate.countDown();
        }
    }

    /** Makes a product (by ItemName_eng) tradable or not; market orders on it then fail with 54. */
    public void setProductActive(String name, boolean active) {
        for (Market.Product p : market.products()) {
            if (p.name.equals(name)) {
                market.setActive(p, active);
            }
        }
    }

    // ---- price feed ----

    private void tick() {
        if (feedPaused) {
            return;
        }
        try {
            market.tick(System.currentTimeMillis());
            String frame = JSON.toJSONString(market.priceMessage(), SerializerFeature.DisableCircularReferenceDetect);
            for (WebSocket conn : socket.getConnections()) {
                if (isPricePath(conn)) {
                    send(conn, frame);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static boolean isPricePath(WebSocket conn) {
        String resource = conn.getResourceDescriptor();
        return resource != null && resource.startsWith("/PRICE");
    }

    // ---- commands ----

    /** The reply to one request frame. */
    private String answer(String text) throws InterruptedException {
        JSONObject req = parse(text);
        if (req == null) {
            return reply("Error", "request is not a JSON object");
        }
        String command = req.getString("COMMAND");
        String path = req.getString("PATH");
        String expected = command == null ? null : PATHS.get(command);
        if (expected == null) {
            return reply("Error", "unknown COMMAND " + command);
        }
        if (path != null && !path.isEmpty() && !path.equalsIgnoreCase(expected)) {
            return reply("Error", "COMMAND " + command + " belongs to PATH " + expected);
        }
        String account = req.getString("ACCOUNT");
        try {
            switch (command) {
                case "LOGINNAME":
                    String refusal = loginRefusal;
                    if (refusal != null) {
                        return reply(command, object("LoginResult", refusal));
                    }
                    return reply(command, ledger.login(account, req.getString("PASSWORD"), req.getString("ACCOUTTYPE")));
                case "CHECKONLINE":
                    return reply(command, object("Online", ledger.checkOnline(req.getString("LOGINID"))));
                case "INIT":
                    return reply("INIT", JSON.toJSONString(ledger.initItems(account)));
                case "PRICE":
                    return reply("PRICE", market.priceMessage());
                case "GETDEFAULTLOT":
                    String preset = ledger.defaultLot(account, req.getString("CCYPAIRID"));
                    Thread.sleep(LOT_REPLY_DELAY_MS);
                    CountDownLatch gate = lotGate;
                    if (gate != null) {
                        gate.await(10, TimeUnit.SECONDS);
                    }
                    return reply(command, preset);
                case "UPDATEDEFAULTLOT":
                    return reply(command, ledger.updateDefaultLot(account, req.getString("CCYPAIRID"), req.getString("DEFAULTLOT")));
                case "UPDATESETTING":
                    return reply(command, object("UPDATEPRODUCTISSHOW", ledger.updateSetting(account, array(req.get("INFO")))));
                case "NEWDEALORDER":
                    return reply(command, ledger.positionSummary(account, req.getString("CCYPAIRID")));
                case "OPENDEALORDER":
                    return reply(command, ledger.openDeal(req));
                case "DEALORDER":
                    return reply(command, ledger.positions(account));
                case "TODAYDEALORDER":
                    return reply(command, ledger.todayDeals(account));
                case "CLOSETRADE":
                    return reply(command, ledger.closedTrades(account));
                case "UPDATESTOPLIMIT":
                    return reply(command, object(command, ledger.updateStopLimit(req)));
                case "LIMITORDER":
                    return reply(command, ledger.pendingOrders(account));
                case "OPENLIMITORDER":
                    return reply(command, object("InsertResult", ledger.openPending(req)));
                case "DELETELIMITORDER":
                    return reply(command, object(command, ledger.deletePending(account, req.getString("ORDERNUMBER"))));
                case "CUSTOMERSUMMARY":
                case "REFRESHCUSTOMERSUMMARY":
                    return reply(command, ledger.summary(account));
                case "GETACCOUNTLIST":
                    return reply(command, ledger.customers(account, req.getString("ACCOUNTFROM"), req.getString("ACCOUNTTO"),
                            req.getString("PAGEINDEX"), req.getString("PAGESIZE")));
                default:
                    JSONArray bars = market.bars(req.getString("TABLENAME"), command.equals("ONECHART"));
                    if (bars == null) {
                        return reply("Error", "unknown chart table " + req.getString("TABLENAME"));
                    }
                    return reply(command, object("price_list", bars));
            }
        } catch (IllegalArgumentException e) {
            return reply("Error", e.getMessage());
        }
    }

    /** Parses a request, ordered; a list with a trailing comma (UPDATESETTING's INFO) is accepted. */
    private static JSONObject parse(String text) {
        try {
            return JSON.parseObject(text, Feature.OrderedField);
        } catch (RuntimeException e) {
            try {
                return JSON.parseObject(text.replaceAll(",\\s*]", "]"), Feature.OrderedField);
            } catch (RuntimeException again) {
                return null;
            }
        }
    }

    private static JSONArray array(Object value) {
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String) {
            try {
                return JSON.parseArray(((String) value).replaceAll(",\\s*]", "]"));
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static JSONObject object(String key, Object value) {
        JSONObject o = new JSONObject(true);
        o.put(key, value);
        return o;
    }

    /** A compact reply, type before message. */
    private static String reply(String type, Object message) {
        JSONObject o = new JSONObject(true);
        o.put("type", type);
        o.put("message", message);
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    private void send(WebSocket conn, String frame) {
        try {
            conn.send(frame);
        } catch (RuntimeException e) {
            // closed in the meantime
        }
    }

    /**
     * Java-WebSocket's selector clears a connection's write interest after it finds the out-queue
     * empty; a frame queued by another thread just then would wait for the next frame on that
     * connection. Such a frame is handed back to the selector here.
     */
    private void flushQueuedFrames() {
        for (WebSocket conn : socket.getConnections()) {
            if (conn.hasBufferedData()) {
                socket.onWriteDemand(conn);
            }
        }
    }

    // ---- HTTP side for ApkUpdater ----

    private void serveHttp(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = apk;
            if (!exchange.getRequestMethod().equals("GET")) {
                respond(exchange, 405, "text/plain", new byte[0]);
            } else if (path.equals("/version")) {
                String version = String.valueOf(file == null ? 0 : apkVersion);
                respond(exchange, 200, "text/plain", version.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app.apk") && file != null && file.isFile()) {
                respond(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
            } else {
                respond(exchange, 404, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /** The WebSocket side: each connection answers its frames in order on its own thread. */
    private final class Socket extends WebSocketServer {

        Socket(int port) {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            setReuseAddr(true);
        }

        @Override
        public void onStart() {
            listening.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(Executors.newSingleThreadExecutor(daemon("conn " + conn.getResourceDescriptor())));
            if (log) {
                System.out.println("open " + conn.getResourceDescriptor());
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (isPricePath(conn)) {
                return;
            }
            String failing = failingCommand;
            JSONObject req = failing == null ? null : parse(message);
            if (req != null && failing.equals(req.getString("COMMAND"))) {
                conn.close();
                return;
            }
            ExecutorService replies = conn.getAttachment();
            if (replies == null) {
                return;
            }
            try {
                replies.execute(() -> {
                    try {
                        String reply = answer(message);
                        if (log) {
                            System.out.println("<< " + message + "\n>> " + reply);
                        }
                        send(conn, reply);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                });
            } catch (java.util.concurrent.RejectedExecutionException e) {
                // connection closed
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            ExecutorService replies = conn.getAttachment();
            if (replies != null) {
                replies.shutdown();
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                startError = ex;
                listening.countDown();
            } else if (log) {
                System.out.println("error on " + conn.getResourceDescriptor() + ": " + ex);
            }
        }
    }
}
