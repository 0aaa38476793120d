/*
 * The stand-in's accounts and everything booked on them: logins, shown products, lot presets,
 * open positions, today's deals, closed trades and pending limit orders. Every method is
 * synchronized; prices come from the Market. Unknown accounts raise IllegalArgumentException,
 * which the server answers with an Error reply.
 */
package tradeserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Ledger {

    /** Failed logins after which an account answers "3". */
    private static final int MAX_FAILURES = 5;
    private static final BigDecimal MAX_LOTS = BigDecimal.valueOf(100);
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final BigDecimal LIMIT_RANGE_LOW = new BigDecimal("0.85");
    private static final BigDecimal LIMIT_RANGE_HIGH = new BigDecimal("1.15");

    static final class Account {
        final String no;
        final String name;
        final String password;
        final String type;
        final String productType;
        final String language;
        final String stopLimitMode;
        final int newStopLimit;
        final boolean disabled;
        final String owner;
        BigDecimal balance;
        int failures;
        String loginId;
        String priorityClosed = "1";
        final Set<Integer> hidden = new HashSet<>();
        final Map<Integer, String> lotPresets = new HashMap<>();
        final List<Position> positions = new ArrayList<>();
        final List<Deal> deals = new ArrayList<>();
        final List<Closed> closed = new ArrayList<>();
        final List<Pending> pending = new ArrayList<>();

        Account(String no, String name, String password, String type, String productType, int balance,
                String language, String stopLimitMode, int newStopLimit, boolean disabled, String owner) {
            this.no = no;
            this.name = name;
            this.password = password;
            this.type = type;
            this.productType = productType;
            this.balance = BigDecimal.valueOf(balance).setScale(2);
            this.language = language;
            this.stopLimitMode = stopLimitMode;
            this.newStopLimit = newStopLimit;
            this.disabled = disabled;
            this.owner = owner;
        }
    }

    /** An open position; it keeps the number of the deal that opened it. */
    static final class Position {
        final String no;
        final Market.Product product;
        final boolean buy;
        final BigDecimal price;
        BigDecimal amount;
        String stop = "0";
        String limit = "0";

        Position(String no, Market.Product product, boolean buy, BigDecimal price, BigDecimal amount) {
            this.no = no;
            this.product = product;
            this.buy = buy;
            this.price = price;
            this.amount = amount;
        }
    }

    /** One executed market order. */
    static final class Deal {
        final String no;
        final Market.Product product;
        final boolean buy;
        final BigDecimal price;
        final BigDecimal amount;
        final BigDecimal commission;
        final LocalDateTime time;
        final String inputUser;

        Deal(String no, Market.Product product, boolean buy, BigDecimal price, BigDecimal amount,
             BigDecimal commission, LocalDateTime time, String inputUser) {
            this.no = no;
            this.product = product;
            this.buy = buy;
            this.price = price;
            this.amount = amount;
            this.commission = commission;
            this.time = time;
            this.inputUser = inputUser;
        }
    }

    /** A (part of a) position closed by a deal. */
    static final class Closed {
        final String no;
        final Market.Product product;
        final boolean buy;
        final BigDecimal openPrice;
        final BigDecimal closePrice;
        final BigDecimal amount;
        final BigDecimal profit;
        final LocalDateTime time;

        Closed(String no, Market.Product product, boolean buy, BigDecimal openPrice, BigDecimal closePrice,
               BigDecimal amount, BigDecimal profit, LocalDateTime time) {
            this.no = no;
            this.product = product;
            this.buy = buy;
            this.openPrice = openPrice;
            this.closePrice = closePrice;
            this.amount = amount;
            this.profit = profit;
            this.time = time;
        }
    }

    /** A pending limit or stop order. */
    static final class Pending {
        final String no;
        Market.Product product;
        boolean buy;
        BigDecimal price;
        BigDecimal amount;
        String stop;
        String limit;
        String duration;
        int orderType;

        Pending(String no) {
            this.no = no;
        }
    }

    private final Market market;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Every login id handed out, with its account; an account's current one is Account.loginId. */
    private final Map<String, String> loginIds = new HashMap<>();
    private final SecureRandom ids = new SecureRandom();
    private long nextDealNo = 10000001;
    private long nextPendingNo = 20000001;

    Ledger(Market market) {
        this.market = market;
        String sales = "200000001";
        add(new Account(sales, "Sales Desk", "123456", "SALES", "2", 0, "eng", "0", 0, false, null));
        add(new Account("100000001", "Chan Tai Man", "123456", "CLIENT", "2", 100000, "eng", "1", 1, false, sales));
        add(new Account("100000002", "Lee Siu Ming", "123456", "CLIENT", "2", 500, "eng", "0", 0, false, sales));
        add(new Account("100000003", "Wong Mei Ling", "123456", "CLIENT", "1", 20000, "tra", "0", 0, false, null));
        add(new Account("100000009", "Ho Ka Yan", "123456", "CLIENT", "2", 10000, "eng", "0", 0, true, null));
        for (int i = 1; i <= 18; i++) {
            add(new Account(String.format("1000001%02d", i), "Customer " + i, "123456", "CLIENT",
                    i % 3 == 0 ? "1" : "2", 5000 + 1000 * i, "eng", i % 2 == 0 ? "1" : "0", 0, false, sales));
        }
    }

    private void add(Account account) {
        accounts.put(account.no, account);
    }

    private Account need(String no) {
        Account account = no == null ? null : accounts.get(no.trim());
        if (account == null) {
            throw new IllegalArgumentException("unknown account " + no);
        }
        return account;
    }

    // ---- login ----

    /** LOGINNAME: "5" success, "1" wrong account or password, "2" disabled, "3" too many tries. */
    synchronized JSONObject login(String no, String password, String accountType) {
        JSONObject m = new JSONObject(true);
        Account a = no == null ? null : accounts.get(no.trim());
        String code;
        if (a == null) {
            code = "1";
        } else if (a.failures >= MAX_FAILURES) {
            code = "3";
        } else if (!a.password.equals(password)) {
            a.failures++;
            code = "1";
        } else if (a.disabled) {
            code = "2";
        } else if (!a.type.equals(accountType == null || accountType.isEmpty() ? "CLIENT" : accountType)) {
            code = "1";
        } else {
            code = "5";
        }
        m.put("LoginResult", code);
        if (code.equals("5")) {
            a.failures = 0;
            a.loginId = hex(8);
            loginIds.put(a.loginId, a.no);
            m.put("LoginId", a.loginId);
            m.put("Account", a.no);
            m.put("AccountType", a.type);
            m.put("StopLimitMode", a.stopLimitMode);
            m.put("IsNewStopLimit", a.newStopLimit);
            m.put("Language", a.language);
            m.put("key", hex(16));
        }
        return m;
    }

    /** CHECKONLINE: "1" current, "0" replaced by a newer login, "2" unknown login id. */
    synchronized String checkOnline(String loginId) {
        String no = loginId == null ? null : loginIds.get(loginId);
        if (no == null) {
            return "2";
        }
        return loginId.equals(accounts.get(no).loginId) ? "1" : "0";
    }

    /** Forgets every login id of the account, as a server restart would. */
    synchronized void expireLogin(String no) {
        Account a = need(no);
        a.loginId = null;
        loginIds.values().removeIf(a.no::equals);
    }

    // ---- settings ----

    /** INIT items with the account's shown flags (all shown for an unknown account). */
    synchronized JSONArray initItems(String no) {
        Account a = no == null ? null : accounts.get(no.trim());
        return market.initItems(a == null ? new HashSet<>() : a.hidden);
    }

    synchronized String defaultLot(String no, String ccy) {
        Account a = need(no);
        Market.Product p = market.byId(ccy);
        String preset = p == null ? null : a.lotPresets.get(p.id);
        return preset == null ? "" : preset;
    }

    /** UPDATEDEFAULTLOT: "1" saved, "0" refused (unknown product or not a list of numbers). */
    synchronized String updateDefaultLot(String no, String ccy, String preset) {
        Account a = need(no);
        Market.Product p = market.byId(ccy);
        if (p == null || preset == null || preset.isEmpty()) {
            return "0";
        }
        for (String part : preset.split("_", -1)) {
            if (number(part) == null || number(part).signum() <= 0) {
                return "0";
            }
        }
        a.lotPresets.put(p.id, preset);
        return "1";
    }

    /** UPDATESETTING: the listed products are shown, the others hidden. "1" saved, "0" refused. */
    synchronized String updateSetting(String no, JSONArray info) {
        Account a = need(no);
        if (info == null) {
            return "0";
        }
        Set<Integer> shown = new HashSet<>();
        for (int i = 0; i < info.size(); i++) {
            JSONObject item = info.getJSONObject(i);
            Market.Product p = item == null ? null : market.byId(item.getString("ProductId"));
            if (p == null) {
                return "0";
            }
            if (!"0".equals(item.getString("IsShow"))) {
                shown.add(p.id);
            }
        }
        a.hidden.clear();
        for (Market.Product p : market.products()) {
            if (!shown.contains(p.id)) {
                a.hidden.add(p.id);
            }
        }
        return "1";
    }

    // ---- market orders and positions ----

    /** NEWDEALORDER: both sides of the account's position in one product. */
    synchronized JSONObject positionSummary(String no, String ccy) {
        Account a = need(no);
        Market.Product p = market.byId(ccy);
        BigDecimal[] sell = side(a, p, false);
        BigDecimal[] buy = side(a, p, true);
        JSONObject m = new JSONObject(true);
        m.put("SellLots", plain(sell[0]));
        m.put("SellAvgPrice", sell[1] == null ? "0" : sell[1].toPlainString());
        m.put("SellRate", p == null ? "1" : plain(p.rate));
        m.put("BuyLots", plain(buy[0]));
        m.put("BuyAvgPrice", buy[1] == null ? "0" : buy[1].toPlainString());
        m.put("BuyRate", p == null ? "1" : plain(p.rate));
        m.put("WhetherPriorityClosed", a.priorityClosed);
        return m;
    }

    /** Total amount and average price of one side (average null when flat). */
    private BigDecimal[] side(Account a, Market.Product p, boolean buy) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal value = BigDecimal.ZERO;
        for (Position pos : a.positions) {
            if (pos.product == p && pos.buy == buy) {
                amount = amount.add(pos.amount);
                value = value.add(pos.amount.multiply(pos.price));
            }
        }
        BigDecimal average = amount.signum() == 0 ? null : value.divide(amount, p.decimals, RoundingMode.HALF_UP);
        return new BigDecimal[]{amount, average};
    }

    /**
     * OPENDEALORDER at the current market price. DEALTYPE "2" first closes opposite positions
     * (oldest first), "1" always opens. Codes: 0 done, 1 invalid amount, 2 price too far from
     * the market, 3 insufficient margin, 4 product not tradable.
     */
    synchronized JSONObject openDeal(JSONObject req) {
        Account a = need(req.getString("ACCOUNT"));
        Market.Product p = market.byId(req.getString("CCYPAIRID"));
        String side = req.getString("BUYSELL");
        BigDecimal amount = number(req.getString("AMOUNT"));
        int code = 0;
        if (p == null || !p.active) {
            code = 4;
        } else if (!"1".equals(side) && !"2".equals(side)) {
            code = 1;
        } else if (amount == null || amount.signum() <= 0 || p.lots(amount).compareTo(MAX_LOTS) > 0) {
            code = 1;
        }
        boolean buy = "1".equals(side);
        BigDecimal price = code == 0 ? market.quote(p, buy) : null;
        if (code == 0) {
            BigDecimal asked = number(req.getString("PRICE"));
            if (asked == null || asked.subtract(price).abs().compareTo(p.points(p.limitOrderPoints)) > 0) {
                code = 2;
            }
        }
        boolean reduceFirst = "2".equals(req.getString("DEALTYPE"));
        BigDecimal toOpen = amount;
        BigDecimal freed = BigDecimal.ZERO;
        if (code == 0 && reduceFirst) {
            for (Position pos : a.positions) {
                if (pos.product == p && pos.buy != buy && toOpen.signum() > 0) {
                    BigDecimal part = toOpen.min(pos.amount);
                    freed = freed.add(margin(p, part));
                    toOpen = toOpen.subtract(part);
                }
            }
        }
        BigDecimal commission = code == 0 ? money(p.lots(amount).multiply(p.commissionPerLot)) : null;
        if (code == 0 && usable(a).add(freed).subtract(commission).compareTo(margin(p, toOpen)) < 0) {
            code = 3;
        }
        JSONObject m = new JSONObject(true);
        m.put("OPENDEALORDER", code);
        if (code != 0) {
            m.put("OrderNo", "");
            return m;
        }
        LocalDateTime now = LocalDateTime.now();
        String dealNo = String.valueOf(nextDealNo++);
        BigDecimal rest = amount;
        if (reduceFirst) {
            Iterator<Position> it = a.positions.iterator();
            while (it.hasNext() && rest.signum() > 0) {
                Position pos = it.next();
                if (pos.product != p || pos.buy == buy) {
                    continue;
                }
                BigDecimal part = rest.min(pos.amount);
                BigDecimal profit = money(profit(pos, price, part));
                a.closed.add(new Closed(pos.no, p, pos.buy, pos.price, price, part, profit, now));
                a.balance = a.balance.add(profit);
                pos.amount = pos.amount.subtract(part);
                rest = rest.subtract(part);
                if (pos.amount.signum() == 0) {
                    it.remove();
                }
            }
        }
        if (rest.signum() > 0) {
            a.positions.add(new Position(dealNo, p, buy, price, rest));
        }
        a.balance = a.balance.subtract(commission);
        a.deals.add(new Deal(dealNo, p, buy, price, amount, commission, now, req.getString("INPUTUSER")));
        a.priorityClosed = reduceFirst ? "2" : "1";
        m.put("OrderNo", dealNo);
        return m;
    }

    /** DEALORDER: the open positions, oldest first. */
    synchronized JSONArray positions(String no) {
        JSONArray rows = new JSONArray();
        for (Position pos : need(no).positions) {
            JSONObject r = new JSONObject(true);
            r.put("OrderNo", pos.no);
            r.put("ProductName", pos.product.name);
            r.put("BuySell", pos.buy ? "1" : "2");
            r.put("DealPrice", pos.price.toPlainString());
            r.put("Amount", plain(pos.amount));
            r.put("ProductToCustomerRate", plain(pos.product.rate));
            r.put("StopPrice", pos.stop);
            r.put("LimitPrice", pos.limit);
            r.put("Status", "1");
            rows.add(r);
        }
        return rows;
    }

    /** TODAYDEALORDER: today's deals, newest first. */
    synchronized JSONArray todayDeals(String no) {
        JSONArray rows = new JSONArray();
        LocalDate today = LocalDate.now();
        List<Deal> deals = need(no).deals;
        for (int i = deals.size() - 1; i >= 0; i--) {
            Deal d = deals.get(i);
            if (!d.time.toLocalDate().equals(today)) {
                continue;
            }
            JSONObject r = new JSONObject(true);
            r.put("OrderNo", d.no);
            r.put("ProductId", d.product.id);
            r.put("BuySell", d.buy ? "1" : "2");
            r.put("DecimalFormat", d.product.decimals);
            r.put("DealPrice", d.price.toPlainString());
            r.put("AmountOrigin", plain(d.amount));
            r.put("LotsOrigin", plain(d.product.lots(d.amount)));
            r.put("Commission", d.commission.toPlainString());
            r.put("InputDate", Market.TIME.format(d.time));
            r.put("InputUser", d.inputUser == null ? "" : d.inputUser);
            rows.add(r);
        }
        return rows;
    }

    /** CLOSETRADE: closed trades with their profit, newest first. */
    synchronized JSONArray closedTrades(String no) {
        JSONArray rows = new JSONArray();
        List<Closed> closed = need(no).closed;
        for (int i = closed.size() - 1; i >= 0; i--) {
            Closed c = closed.get(i);
            JSONObject r = new JSONObject(true);
            r.put("OrderNo", c.no);
            r.put("ProductName", c.product.name);
            r.put("BuySell", c.buy ? "1" : "2");
            r.put("OpenPrice", c.openPrice.toPlainString());
            r.put("ClosePrice", c.closePrice.toPlainString());
            r.put("Amount", plain(c.amount));
            r.put("PL", c.profit.toPlainString());
            r.put("CloseDate", Market.TIME.format(c.time));
            rows.add(r);
        }
        return rows;
    }

    /**
     * UPDATESTOPLIMIT: sets (or with "0"/"" clears) the stop ("1") or profit ("2") price of a
     * position. Codes: "0" done, "1" position not found, "2" invalid price. A stop must be at
     * least rate_control points on the losing side of the closing price, a profit price as far
     * on the winning side.
     */
    synchronized String updateStopLimit(JSONObject req) {
        Account a = need(req.getString("ACCOUNT"));
        Position pos = null;
        for (Position candidate : a.positions) {
            if (candidate.no.equals(req.getString("ORDERNUMBER"))) {
                pos = candidate;
            }
        }
        if (pos == null) {
            return "1";
        }
        String type = req.getString("STOPLIMITTYPE");
        if (!"1".equals(type) && !"2".equals(type)) {
            return "2";
        }
        String text = req.getString("PRICE");
        BigDecimal price = number(text);
        if (text == null || text.trim().isEmpty() || (price != null && price.signum() == 0)) {
            if (type.equals("1")) {
                pos.stop = "0";
            } else {
                pos.limit = "0";
            }
            return "0";
        }
        if (price == null) {
            return "2";
        }
        Market.Product p = pos.product;
        BigDecimal close = market.quote(p, !pos.buy);
        BigDecimal gap = p.points(p.rateControlPoints);
        boolean below = type.equals("1") == pos.buy;
        boolean ok = below ? price.compareTo(close.subtract(gap)) <= 0 : price.compareTo(close.add(gap)) >= 0;
        if (!ok) {
            return "2";
        }
        String value = price.setScale(p.decimals, RoundingMode.HALF_UP).toPlainString();
        if (type.equals("1")) {
            pos.stop = value;
        } else {
            pos.limit = value;
        }
        return "0";
    }

    // ---- pending limit orders ----

    /** LIMITORDER: the pending orders, oldest first. */
    synchronized JSONArray pendingOrders(String no) {
        JSONArray rows = new JSONArray();
        for (Pending o : need(no).pending) {
            JSONObject r = new JSONObject(true);
            r.put("OrderNo", o.no);
            r.put("ProductNameEng", o.product.name);
            r.put("BuySell", o.buy ? "1" : "2");
            r.put("ExPrice", o.price.toPlainString());
            r.put("Amount", plain(o.amount));
            r.put("StopPrice", o.stop);
            r.put("LimitPrice", o.limit);
            r.put("Duration", o.duration);
            r.put("Lots", plain(o.product.lots(o.amount)));
            r.put("OrderType", o.orderType);
            rows.add(r);
        }
        return rows;
    }

    /**
     * OPENLIMITORDER, a new order or (with EditStopLimitOrderNo) an edit. Codes: "100" done,
     * "101" price on the wrong side of or too close to the market (or a stop/limit too close to
     * the order price), "102" invalid amount, "103" order to edit not found, "104" insufficient
     * margin.
     */
    synchronized String openPending(JSONObject req) {
        Account a = need(req.getString("ACCOUNT"));
        String editNo = req.getString("EditStopLimitOrderNo");
        Pending edited = null;
        if (editNo != null && !editNo.isEmpty()) {
            for (Pending o : a.pending) {
                if (o.no.equals(editNo)) {
                    edited = o;
                }
            }
            if (edited == null) {
                return "103";
            }
        }
        Market.Product p = market.byId(req.getString("CCYPAIRID"));
        String side = req.getString("BUYSELL");
        if (p == null || !p.active || (!"1".equals(side) && !"2".equals(side))) {
            return "101";
        }
        boolean buy = "1".equals(side);
        BigDecimal amount = number(req.getString("AMOUNT"));
        boolean offered = false;
        for (BigDecimal hand : p.hands) {
            offered |= amount != null && hand.compareTo(amount) == 0;
        }
        if (!offered) {
            return "102";
        }
        BigDecimal price = number(req.getString("PRICE"));
        BigDecimal stop = number(req.getString("STOP"));
        BigDecimal limit = number(req.getString("LIMIT"));
        if (price == null || stop == null || limit == null || !pendingPriceOk(p, buy, price, stop, limit)) {
            return "101";
        }
        if (usable(a).compareTo(margin(p, amount)) < 0) {
            return "104";
        }
        Pending o = edited;
        if (o == null) {
            o = new Pending(String.valueOf(nextPendingNo++));
            a.pending.add(o);
        }
        o.product = p;
        o.buy = buy;
        o.price = price.setScale(p.decimals, RoundingMode.HALF_UP);
        o.amount = amount;
        o.stop = stop.signum() == 0 ? "0" : stop.setScale(p.decimals, RoundingMode.HALF_UP).toPlainString();
        o.limit = limit.signum() == 0 ? "0" : limit.setScale(p.decimals, RoundingMode.HALF_UP).toPlainString();
        String duration = req.getString("DURATION");
        o.duration = duration == null ? "1" : duration;
        BigDecimal orderType = number(req.getString("OrderType"));
        o.orderType = orderType == null ? 0 : orderType.intValue();
        return "100";
    }

    /**
     * A buy order must be at least rate_control points above the ask (a stop entry) or
     * limit_order points below it (a limit entry), and within 15% of it; a sell order mirrors
     * that around the bid. A stop or limit price (0 = none) must be rate_control points away from
     * the order price, on its losing or winning side.
     */
    private boolean pendingPriceOk(Market.Product p, boolean buy, BigDecimal price, BigDecimal stop, BigDecimal limit) {
        BigDecimal market = this.market.quote(p, buy);
        BigDecimal rate = p.points(p.rateControlPoints);
        BigDecimal near = p.points(p.limitOrderPoints);
        if (price.compareTo(market.multiply(LIMIT_RANGE_LOW)) < 0 || price.compareTo(market.multiply(LIMIT_RANGE_HIGH)) > 0) {
            return false;
        }
        boolean far = buy
                ? price.compareTo(market.add(rate)) >= 0 || price.compareTo(market.subtract(near)) <= 0
                : price.compareTo(market.subtract(rate)) <= 0 || price.compareTo(market.add(near)) >= 0;
        if (!far) {
            return false;
        }
        if (stop.signum() != 0 && (buy ? stop.compareTo(price.subtract(rate)) > 0 : stop.compareTo(price.add(rate)) < 0)) {
            return false;
        }
        return limit.signum() == 0 || (buy ? limit.compareTo(price.add(rate)) >= 0 : limit.compareTo(price.subtract(rate)) <= 0);
    }

    /** DELETELIMITORDER: "0" deleted, "1" not found. */
    synchronized String deletePending(String no, String orderNo) {
        return need(no).pending.removeIf(o -> o.no.equals(orderNo)) ? "0" : "1";
    }

    // ---- account summaries ----

    /** (REFRESH)CUSTOMERSUMMARY: balance, margin and floating profit, and amounts per product. */
    synchronized JSONObject summary(String no) {
        Account a = need(no);
        BigDecimal floating = money(floating(a));
        BigDecimal equity = a.balance.add(floating);
        BigDecimal used = money(usedMargin(a));
        JSONObject s = new JSONObject(true);
        s.put("Balance", a.balance.toPlainString());
        s.put("EffectEquity", equity.toPlainString());
        s.put("NetEquity", equity.toPlainString());
        s.put("UsedMargin", used.toPlainString());
        s.put("UsableMargin", equity.subtract(used).toPlainString());
        s.put("FloatPnl", floating.toPlainString());
        BigDecimal rate = used.signum() == 0 ? BigDecimal.ZERO
                : equity.signum() <= 0 ? HUNDRED : used.multiply(HUNDRED).divide(equity, 2, RoundingMode.HALF_UP);
        s.put("MarginRate", rate.toPlainString());
        JSONArray amounts = new JSONArray();
        for (Market.Product p : market.products()) {
            BigDecimal bought = side(a, p, true)[0];
            BigDecimal sold = side(a, p, false)[0];
            if (bought.signum() == 0 && sold.signum() == 0) {
                continue;
            }
            JSONObject r = new JSONObject(true);
            r.put("ProductId", String.valueOf(p.id));
            r.put("BuyAmount", plain(bought));
            r.put("NetAmount", plain(bought.subtract(sold)));
            r.put("SellAmount", plain(sold));
            amounts.add(r);
        }
        JSONObject m = new JSONObject(true);
        m.put("Summary", s);
        m.put("ProductAmount", amounts);
        return m;
    }

    /**
     * GETACCOUNTLIST: one page of the sales account's customers, and the sales account itself
     * (which the app does not let be picked), whose number lies in the range. A customer account
     * given as ACCOUNT (a sales user acting for it) stands for its sales account.
     */
    synchronized JSONArray customers(String no, String from, String to, String pageIndex, String pageSize) {
        Account a = need(no);
        String sales = "SALES".equals(a.type) ? a.no : a.owner;
        BigDecimal low = number(from);
        BigDecimal high = number(to);
        BigDecimal page = number(pageIndex);
        BigDecimal size = number(pageSize);
        JSONArray rows = new JSONArray();
        if (sales == null || low == null || high == null || page == null || size == null
                || page.signum() <= 0 || size.signum() <= 0) {
            return rows;
        }
        List<Account> matches = new ArrayList<>();
        for (Account c : accounts.values()) {
            BigDecimal number = number(c.no);
            if ((sales.equals(c.owner) || sales.equals(c.no)) && number.compareTo(low) >= 0 && number.compareTo(high) <= 0) {
                matches.add(c);
            }
        }
        matches.sort((x, y) -> x.no.compareTo(y.no));
        int first = (page.intValue() - 1) * size.intValue();
        for (int i = first; i < matches.size() && i < first + size.intValue(); i++) {
            Account c = matches.get(i);
            BigDecimal floating = money(floating(c));
            JSONObject r = new JSONObject(true);
            r.put("ac_no", c.no);
            r.put("Name", c.name);
            r.put("ProductType", c.productType);
            r.put("MarketPL", floating.toPlainString());
            r.put("NetEquity", c.balance.add(floating).toPlainString());
            r.put("IsGroup", c.stopLimitMode);
            rows.add(r);
        }
        return rows;
    }

    // ---- money ----

    /** Profit of closing part of a position at a price. */
    private static BigDecimal profit(Position pos, BigDecimal closePrice, BigDecimal amount) {
        BigDecimal move = pos.buy ? closePrice.subtract(pos.price) : pos.price.subtract(closePrice);
        return move.multiply(amount).multiply(pos.product.rate);
    }

    /** Floating profit: buys close at the bid, sells at the ask. */
    private BigDecimal floating(Account a) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Position pos : a.positions) {
            sum = sum.add(profit(pos, market.quote(pos.product, !pos.buy), pos.amount));
        }
        return sum;
    }

    private static BigDecimal margin(Market.Product p, BigDecimal amount) {
        return p.lots(amount).multiply(p.marginPerLot);
    }

    private static BigDecimal usedMargin(Account a) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Position pos : a.positions) {
            sum = sum.add(margin(pos.product, pos.amount));
        }
        return sum;
    }

    /** Equity less used margin. */
    private BigDecimal usable(Account a) {
        return a.balance.add(floating(a)).subtract(usedMargin(a));
    }

    private static BigDecimal money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    private static String plain(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    /** The number in a text, or null. */
    static BigDecimal number(String text) {
        try {
            return text == null ? null : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        ids.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
