/*
 * The stand-in's market: three products, a seeded random walk of their mid prices (one step a
 * second), the quotes derived from it, and chart bars per period built from the walk on top of a
 * seeded history, so that charts are never empty.
 */
package tradeserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

final class Market {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Chart periods: the TABLENAME suffix and the bar length in seconds. */
    static final String[] PERIODS = {"_ONE_MIN", "_FIVE_MIN", "_TEN_MIN", "_THIRTY_MIN", "_ONE_HR", "_FOUR_HR", "_ONE_DAY"};
    static final int[] PERIOD_SECONDS = {60, 300, 600, 1800, 3600, 14400, 86400};
    private static final int DAY = PERIODS.length - 1;
    private static final int KEPT_BARS = 300;
    private static final int SENT_BARS = 120;
    /** Pull of the walk back to its base price, per second (keeps it near the base for good). */
    private static final double REVERSION = 0.00001;

    /** One tradable product with its INIT fields and its current quote. */
    static final class Product {
        final int id;
        final String name;
        final String nameSim;
        final String nameTra;
        final int decimals;
        final String defaultAmount;
        final int limitOrderPoints;
        final int rateControlPoints;
        final BigDecimal spread;
        final BigDecimal rawSpread;
        final double base;
        final double sigma;
        final BigDecimal marginPerLot;
        final BigDecimal commissionPerLot;
        final BigDecimal rate = BigDecimal.ONE;
        /** Contract size: units per lot, the last part of DefaultAmount. */
        final BigDecimal unit;
        /** The lot amounts (in units) offered for pending orders: DefaultAmount parts 1..n-1. */
        final List<BigDecimal> hands = new ArrayList<>();
        volatile boolean active = true;
        double mid;
        final List<Deque<Bar>> bars = new ArrayList<>();

        Product(int id, String name, String nameSim, String nameTra, int decimals, String defaultAmount,
                int limitOrderPoints, int rateControlPoints, String spread, String rawSpread, double base,
                double sigma, int marginPerLot, int commissionPerLot) {
            this.id = id;
            this.name = name;
            this.nameSim = nameSim;
            this.nameTra = nameTra;
            this.decimals = decimals;
            this.defaultAmount = defaultAmount;
            this.limitOrderPoints = limitOrderPoints;
            this.rateControlPoints = rateControlPoints;
            this.spread = new BigDecimal(spread);
            this.rawSpread = new BigDecimal(rawSpread);
            this.base = base;
            this.mid = base;
            this.sigma = sigma;
            this.marginPerLot = BigDecimal.valueOf(marginPerLot);
            this.commissionPerLot = BigDecimal.valueOf(commissionPerLot);
            String[] parts = defaultAmount.split("_");
            this.unit = new BigDecimal(parts[parts.length - 1]);
            for (int i = 1; i < parts.length - 1; i++) {
                hands.add(new BigDecimal(parts[i]));
            }
        }

        /** A number of price points as a price distance. */
        BigDecimal points(int points) {
            return BigDecimal.valueOf(points).movePointLeft(decimals);
        }

        BigDecimal midPrice() {
            return BigDecimal.valueOf(mid).setScale(decimals, RoundingMode.HALF_UP);
        }

        /** Sell price. */
        BigDecimal bid() {
            return midPrice().subtract(half(spread));
        }

        /** Buy price. */
        BigDecimal ask() {
            return midPrice().add(half(spread));
        }

        BigDecimal lots(BigDecimal amount) {
            return amount.divide(unit, 6, RoundingMode.HALF_UP);
        }

        private BigDecimal half(BigDecimal value) {
            return value.divide(BigDecimal.valueOf(2), decimals, RoundingMode.HALF_UP);
        }
    }

    /** One chart bar; the newest bar of a period is still forming. */
    static final class Bar {
        final long start;
        BigDecimal open;
        BigDecimal high;
        BigDecimal low;
        BigDecimal close;

        Bar(long start, BigDecimal open, BigDecimal high, BigDecimal low, BigDecimal close) {
            this.start = start;
            this.open = open;
            this.high = high;
            this.low = low;
            this.close = close;
        }
    }

    private final List<Product> products = new ArrayList<>();
    private final Random random;
    private final ZoneId zone = ZoneId.systemDefault();
    private LocalDateTime priceTime;

    Market(long seed, long nowMillis) {
        random = new Random(seed);
        products.add(new Product(1, "LLGUSD", "伦敦金", "倫敦金", 2, "1_10_50_100_500_100",
                50, 100, "0.50", "0.20", 2345.00, 0.05, 1000, 10));
        products.add(new Product(2, "LLSUSD", "伦敦银", "倫敦銀", 3, "1_100_500_1000_5000_1000",
                50, 100, "0.030", "0.010", 29.500, 0.001, 1000, 10));
        products.add(new Product(3, "EURUSD", "欧元美元", "歐元美元", 5, "1_10000_50000_100000_500000_100000",
                100, 200, "0.00020", "0.00008", 1.08500, 0.000015, 1000, 5));
        long now = nowMillis / 1000;
        for (Product p : products) {
            seedHistory(p, now);
        }
        priceTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(now), zone);
    }

    List<Product> products() {
        return Collections.unmodifiableList(products);
    }

    /** The product with that ccy_pair_id, or null. */
    Product byId(String id) {
        for (Product p : products) {
            if (String.valueOf(p.id).equals(id == null ? null : id.trim())) {
                return p;
            }
        }
        return null;
    }

    /** Moves every price one step and adds it to the bars. */
    synchronized void tick(long nowMillis) {
        long now = nowMillis / 1000;
        for (Product p : products) {
            p.mid = step(p, p.mid, 1);
            BigDecimal mid = p.midPrice();
            for (int i = 0; i < PERIODS.length; i++) {
                Deque<Bar> bars = p.bars.get(i);
                long start = align(now, PERIOD_SECONDS[i]);
                Bar head = bars.peekFirst();
                if (head == null || head.start < start) {
                    bars.addFirst(new Bar(start, mid, mid, mid, mid));
                    if (bars.size() > KEPT_BARS) {
                        bars.removeLast();
                    }
                } else {
                    head.close = mid;
                    head.high = head.high.max(mid);
                    head.low = head.low.min(mid);
                }
            }
        }
        priceTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(now), zone);
    }

    /** The price message of the /PRICE push and of INIT/PRICE replies. */
    synchronized JSONObject priceMessage() {
        JSONObject message = new JSONObject(true);
        message.put("PriceTime", TIME.format(priceTime));
        JSONArray prices = new JSONArray();
        for (Product p : products) {
            BigDecimal mid = p.midPrice();
            Bar day = p.bars.get(DAY).peekFirst();
            JSONObject q = new JSONObject(true);
            q.put("ccy_pair_id", String.valueOf(p.id));
            q.put("ItemName_eng", p.name);
            q.put("Bid", p.bid().toPlainString());
            q.put("Ask", p.ask().toPlainString());
            q.put("OriginalBid", mid.subtract(p.half(p.rawSpread)).toPlainString());
            q.put("OriginalAsk", mid.add(p.half(p.rawSpread)).toPlainString());
            q.put("High", day.high.add(p.half(p.spread)).toPlainString());
            q.put("Low", day.low.subtract(p.half(p.spread)).toPlainString());
            q.put("Active", p.active);
            prices.add(q);
        }
        message.put("Prices", prices);
        return message;
    }

    /** Current sell (bid) or buy (ask) price of a product. */
    synchronized BigDecimal quote(Product p, boolean buy) {
        return buy ? p.ask() : p.bid();
    }

    synchronized void setActive(Product p, boolean active) {
        p.active = active;
    }

    /** The INIT items; products whose id is in hidden get IsShow 0. */
    synchronized JSONArray initItems(Set<Integer> hidden) {
        JSONArray items = new JSONArray();
        for (Product p : products) {
            JSONObject item = new JSONObject(true);
            item.put("ItemName_eng", p.name);
            item.put("ItemName_Sim", p.nameSim);
            item.put("ItemName_Tra", p.nameTra);
            item.put("ccy_pair_id", String.valueOf(p.id));
            item.put("IsShow", hidden.contains(p.id) ? 0 : 1);
            item.put("DefaultAmount", p.defaultAmount);
            item.put("n_digit", p.decimals);
            item.put("limit_order", String.valueOf(p.limitOrderPoints));
            item.put("rate_control", String.valueOf(p.rateControlPoints));
            item.put("spread_over_standard", p.spread.toPlainString());
            item.put("decimal_format", p.decimals);
            item.put("spread_lot", "0");
            item.put("spread_level", "0");
            item.put("ChartName", p.name);
            item.put("Active", p.active);
            item.put("CGPIsShow", 1);
            items.add(item);
        }
        return items;
    }

    /**
     * The bars of a chart table ("<ChartName><period suffix>", case-insensitive), newest first:
     * the newest SENT_BARS, or only the newest one. Null for an unknown table.
     */
    synchronized JSONArray bars(String table, boolean newestOnly) {
        if (table == null) {
            return null;
        }
        String upper = table.trim().toUpperCase(Locale.ROOT);
        for (Product p : products) {
            for (int i = 0; i < PERIODS.length; i++) {
                if (upper.equals(p.name.toUpperCase(Locale.ROOT) + PERIODS[i])) {
                    JSONArray list = new JSONArray();
                    Iterator<Bar> it = p.bars.get(i).iterator();
                    int count = newestOnly ? 1 : SENT_BARS;
                    while (it.hasNext() && list.size() < count) {
                        Bar bar = it.next();
                        JSONObject b = new JSONObject(true);
                        b.put("p_date", TIME.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(bar.start), zone)));
                        b.put("p_open", bar.open.toPlainString());
                        b.put("p_high", bar.high.toPlainString());
                        b.put("p_low", bar.low.toPlainString());
                        b.put("p_close", bar.close.toPlainString());
                        list.add(b);
                    }
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Builds KEPT_BARS bars per period, going back from the current price: the walk is a
     * stationary Ornstein-Uhlenbeck process, so it can be drawn backwards with the same step.
     */
    private void seedHistory(Product p, long now) {
        for (int i = 0; i < PERIODS.length; i++) {
            int seconds = PERIOD_SECONDS[i];
            Deque<Bar> bars = new ArrayDeque<>();
            long start = align(now, seconds);
            double close = p.mid;
            long length = Math.max(1, now - start);
            for (int k = 0; k < KEPT_BARS; k++) {
                double open = step(p, close, length);
                double wick = p.sigma * Math.sqrt(length) * 0.5;
                double high = Math.max(open, close) + Math.abs(random.nextGaussian()) * wick;
                double low = Math.min(open, close) - Math.abs(random.nextGaussian()) * wick;
                bars.addLast(new Bar(start, price(p, open), price(p, high), price(p, low), price(p, close)));
                close = open;
                start -= seconds;
                length = seconds;
            }
            p.bars.add(bars);
        }
    }

    /** One step of the walk over the given number of seconds. */
    private double step(Product p, double from, long seconds) {
        double decay = Math.exp(-REVERSION * seconds);
        double spread = p.sigma * Math.sqrt((1 - decay * decay) / (2 * REVERSION));
        return p.base + (from - p.base) * decay + spread * random.nextGaussian();
    }

    private static BigDecimal price(Product p, double value) {
        return BigDecimal.valueOf(value).setScale(p.decimals, RoundingMode.HALF_UP);
    }

    /** Start of the bar of that length holding the instant, aligned in local time. */
    private long align(long epochSecond, int seconds) {
        int offset = zone.getRules().getOffset(Instant.ofEpochSecond(epochSecond)).getTotalSeconds();
        return epochSecond - Math.floorMod(epochSecond + offset, seconds);
    }
}
