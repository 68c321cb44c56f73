/*
 * Stand-in for the coupon shop server (Config.API_URL), which can't be had here: an HTTP server on
 * 127.0.0.1 that serves the calls of APIService from its own state, loaded from shop.json beside
 * this file. The port is the one in the "couponshop.api" system property that Config reads.
 */
package couponshop;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class ShopServer {
    private static final Gson GSON = new Gson();
    private static ShopServer sInstance;

    static final class User {
        String username;
        String password;
        BigDecimal balance;
        String token;
    }

    static final class CouponRow {
        String pk;
        String username;
        String ccy;
        BigDecimal amt;
        String time;
        String expire_date;
        String redeem_time;
    }

    static final class State {
        BigDecimal rate;
        List<User> users;
        List<JsonObject> merchants;
        List<CouponRow> coupons;
    }

    private State mState;
    private boolean mDown;

    /** Starts the server once, on the port of the "couponshop.api" property, with fresh state. */
    public static synchronized ShopServer start() throws IOException {
        if (sInstance == null) {
            URI api = URI.create(System.getProperty("couponshop.api"));
            final ShopServer shop = new ShopServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", api.getPort()), 0);
            server.createContext(api.getPath(), exchange -> shop.handle(exchange, api.getPath()));
            server.start();
            sInstance = shop;
        }
        sInstance.load();
        return sInstance;
    }

    private synchronized void load() throws IOException {
        try (Reader in = new FileReader("stubs/couponshop/shop.json")) {
            mState = GSON.fromJson(in, State.class);
        }
        mDown = false;
    }

    /** While down, every call answers HTTP 503. */
    public synchronized void setDown(boolean down) {
        mDown = down;
    }

    /** The merchants that the server lists, for a test to change. */
    public synchronized List<JsonObject> merchants() {
        return mState.merchants;
    }

    private void handle(HttpExchange exchange, String base) throws IOException {
        int status = 200;
        Object body = null;
        try {
            String call = exchange.getRequestMethod() + " "
                    + exchange.getRequestURI().getPath().substring(base.length()).replaceAll("^/+|/+$", "");
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            JsonObject posted = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                posted = GSON.fromJson(readAll(exchange.getRequestBody()), JsonObject.class);
            }
            synchronized (this) {
                if (mDown) {
                    status = 503;
                } else {
                    body = answer(call, query, posted);
                    if (body == null) {
                        status = call.equals("GET coupons") ? 403 : 404;
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] out = (body == null ? "{}" : GSON.toJson(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer's JSON, or null for a 403 on the coupons call and a 404 elsewhere. */
    private Object answer(String call, Map<String, String> query, JsonObject posted) {
        switch (call) {
            case "GET merchants":
                return mState.merchants;
            case "GET rate":
                return mState.rate;
            case "POST login":
                return login(posted.get("username").getAsString(), posted.get("password").getAsString());
            case "GET coins":
            case "GET coupons":
            case "GET coupons/history": {
                User user = user(query.get("username"), query.get("token"));
                if (user == null) {
                    return call.equals("GET coupons") ? null : error("Invalid token");
                }
                if (call.equals("GET coins")) {
                    JsonObject result = new JsonObject();
                    result.addProperty("balance", user.balance);
                    return result;
                }
                return coupons(user, call.equals("GET coupons/history"));
            }
            case "POST coupons":
                return buy(user(posted.get("username").getAsString(), posted.get("token").getAsString()),
                        posted.get("ccy").getAsString(), posted.get("amt").getAsBigDecimal());
            default:
                return null;
        }
    }

    private JsonObject login(String username, String password) {
        JsonObject result = new JsonObject();
        for (User user : mState.users) {
            if (user.username.equals(username) && user.password.equals(password)) {
                user.token = UUID.randomUUID().toString().replace("-", "");
                result.addProperty("token", user.token);
                return result;
            }
        }
        result.addProperty("msg", "Wrong username or password");
        return result;
    }

    private User user(String username, String token) {
        for (User user : mState.users) {
            if (user.username.equals(username) && user.token != null && user.token.equals(token)) {
                return user;
            }
        }
        return null;
    }

    private JsonObject coupons(User user, boolean history) {
        JsonArray list = new JsonArray();
        for (CouponRow coupon : mState.coupons) {
            if (coupon.username.equals(user.username) && (history || coupon.redeem_time == null)) {
                JsonObject fields = GSON.toJsonTree(coupon).getAsJsonObject();
                fields.remove("pk");
                fields.remove("username");
                JsonObject row = new JsonObject();
                row.addProperty("pk", coupon.pk);
                row.add("fields", fields);
                list.add(row);
            }
        }
        JsonObject result = new JsonObject();
        result.add("coupons", list);
        return result;
    }

    private JsonElement buy(User user, String ccy, BigDecimal amt) {
        if (user == null) {
            return error("Invalid token");
        }
        BigDecimal price = amt.divide(mState.rate, 8, RoundingMode.HALF_EVEN);
        if (user.balance.compareTo(price) < 0) {
            return error("Not enough coins");
        }
        user.balance = user.balance.subtract(price);
        CouponRow coupon = new CouponRow();
        coupon.pk = UUID.randomUUID().toString().replace("-", "");
        coupon.username = user.username;
        coupon.ccy = ccy;
        coupon.amt = amt;
        DateTime now = DateTime.now(DateTimeZone.UTC);
        coupon.time = now.toString();
        coupon.expire_date = now.plusYears(1).toLocalDate().toString();
        mState.coupons.add(coupon);
        JsonObject result = new JsonObject();
        result.addProperty("pk", coupon.pk);
        return result;
    }

    private static JsonObject error(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error", message);
        return result;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
