// Backend replacement (stands in for the app's server at service.example): the one synchronized
// in-memory store and every route. App routes (/api/driver/..., /api/checkVersion|bugReport,
// /places_api.php) answer with exactly the keys their callers read; /passenger/... and /admin/...
// play the passengers' and the operator's side. Backend's HTTP handler and tests both use call().
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

public class Store {
    /** A reply other than 200: 401 for bad credentials, 404 for an unknown route. */
    public static class Fail extends RuntimeException {
        public final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static final String[] TEXT = {"src", "dst", "two_dst", "src_title", "dst_title", "two_dst_title", "passenger_tel", "passenger_name", "start_time"};
    static final String[] NUM = {"price", "p_price", "returned", "in_order", "pause_minutes", "payment_mode", "sub_seed", "wait", "even_and_odd_range", "trafic_range"};
    static final String[] TRIP = {"id", "src", "dst", "two_dst", "src_title", "dst_title", "two_dst_title", "distance", "passenger_tel", "passenger_name", "repealer", "status", "pause_minutes", "payment_mode", "price", "p_price", "in_order", "returned", "sub_seed"};
    static final String[] OFFER = {"id", "src", "dst", "two_dst", "src_title", "dst_title", "two_dst_title", "price", "p_price", "returned", "in_order", "pause_minutes", "payment_mode", "sub_seed", "wait", "passenger_name", "passenger_tel"};
    static final String[] BOOKING = {"id", "src", "dst", "two_dst", "src_title", "dst_title", "two_dst_title", "price", "p_price", "traffic_range", "trafic_range", "even_and_odd_range", "returned", "start_time", "pause_minutes", "payment_mode", "passenger_name", "passenger_tel", "in_order"};
    static final String[] EDIT = {"src", "dst", "two_dst", "src_title", "dst_title", "two_dst_title", "even_and_odd_range", "trafic_range", "price"};
    static final String[] NINE = {"body", "type", "url", "image", "icon", "notify_id", "activityName", "title", "message"};

    final Backend backend;
    final Random rnd = new Random();
    int seq;
    /** Drivers (passenger_is 0) and passengers (passenger_is 1). */
    public final List<JSONObject> accounts = new ArrayList<>();
    public final List<JSONObject> trips = new ArrayList<>(), bookings = new ArrayList<>(), chat = new ArrayList<>(),
            reports = new ArrayList<>(), notices = new ArrayList<>(), transactions = new ArrayList<>(),
            payouts = new ArrayList<>(), parties = new ArrayList<>(), rewards = new ArrayList<>(),
            favourites = new ArrayList<>(), places = new ArrayList<>(), bugs = new ArrayList<>(), pushes = new ArrayList<>();
    public final Map<String, String> codes = new HashMap<>();
    public final Map<String, byte[]> carImages = new HashMap<>();
    public final JSONObject settings;

    Store(Backend backend) {
        this.backend = backend;
        try {
            settings = put(new JSONObject(), "updatemode", 0, "description", "", "market", "",
                    "gps_interval", "5000", "gps_distance", "10", "commission", 15);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests: call("/passenger/offer", "passenger_tel", "0912...", "src", "35.7,51.4", ...). */
    public Object call(String path, String... kv) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return call(path, p, new HashMap<String, byte[]>());
    }

    /** Answers one request: a JSONObject or JSONArray; throws Fail for 401/404. */
    public synchronized Object call(String path, Map<String, String> p, Map<String, byte[]> files) {
        try {
            return route(path.replaceAll("/+$", "").replaceFirst("^/api(/driver)?", ""), p, files);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    Object route(String r, Map<String, String> p, Map<String, byte[]> files) throws JSONException {
        final String tel = g(p, "tel", "");
        switch (r) {
            case "/login/getCode": {
                if (tel.isEmpty()) return err("enter your mobile number");
                String code = String.valueOf(10000 + rnd.nextInt(90000));
                codes.put(tel, code);
                System.out.println("backend: login code for " + tel + ": " + code);
                return put(ok("the code was sent to " + tel), "tel", tel);
            }
            case "/login": {
                JSONObject d = acct(tel, 0);
                if (!g(p, "secret", "").isEmpty()) {
                    if (!p.get("secret").equals(codes.get(tel))) return err("the code is wrong");
                    codes.remove(tel);
                    if (d == null) return put(ok(""), "action", "register", "url", "http://service.example/register/?tel=" + tel);
                    d.put("pass", Long.toHexString(rnd.nextLong()));
                } else d = auth(p);
                set(d, p, "token", "device_id", "version", "platform");
                return put(loginReply(d), "tel", tel, "pass", d.getString("pass"));
            }
            case "/checkVersion":
                return put(pick(settings, "updatemode", "description", "market", "gps_interval", "gps_distance"), "status", "ok");
            case "/bugReport": {
                JSONObject b = new JSONObject(p);
                b.remove("password");
                bugs.add(b);
                return ok("the report was sent");
            }
            case "/places_api.php":
                return places(g(p, "q", g(p, "query", g(p, "input", g(p, "text", g(p, "address", ""))))).toLowerCase(Locale.US));
        }
        if (r.startsWith("/passenger/")) return passenger(r, p);
        if (r.startsWith("/admin/")) return admin(r, p);
        final JSONObject d = auth(p), t = activeTrip(tel);
        String id = g(p, "trip_id", g(p, "transit_id", ""));
        JSONObject trip = byId(trips, id), b = byId(bookings, g(p, "booking_id", ""));
        boolean mine = trip != null && tel.equals(trip.optString("driver"));
        switch (r) {
            case "/setStatus": {
                double[] at = ll(g(p, "coordinate", "")), was = ll(d.optString("pos"));
                if (at != null) {
                    if (was != null) d.put("km", d.optDouble("km") + km(was, at));
                    d.put("pos", p.get("coordinate"));
                }
                // an operator can suspend a driver (field suspended "1"): going on duty is then refused
                if ("1".equals(p.get("status")) && "1".equals(d.optString("suspended"))) return err("your account is suspended");
                if (p.containsKey("status")) set(d.put("driver_status", p.get("status")), p, "other", "traffic", "even_odd");
                String msg = !p.containsKey("status") ? "position saved" : "1".equals(p.get("status")) ? "you are on duty" : "you are off duty";
                return put(ok(msg), "driver_code", d.getString("driver_code"));
            }
            case "/trips/newTripsInfo": {
                JSONArray a = new JSONArray();
                for (JSONObject o : trips)
                    if (o.optInt("status") == 0 && has(o, "offered", tel) && !has(o, "rejected", tel)) a.put(offer(o, d));
                return a;
            }
            case "/trips/accept":
                // taken by another driver: ok with the err_msg the app shows; gone or cancelled: error
                if (trip != null && !mine && (trip.optInt("status") == 1 || trip.optInt("status") == 2))
                    return put(ok(""), "err_msg", "another driver took this trip");
                if (trip == null || trip.optInt("status") != 0) return put(err("this trip is no longer available"), "err_msg", "");
                if (t != null) return put(ok(""), "err_msg", "finish your current trip first");
                put(trip, "status", 1, "driver", tel, "accepted_at", now());
                return put(ok("the trip is yours"), "err_msg", "");
            case "/trips/reject":
                if (trip != null && trip.has("rejected")) trip.put("reject_reason", g(p, "reason", "")).getJSONArray("rejected").put(tel);
                return ok("rejected");
            case "/trips/getActive":
                return t == null ? new JSONArray() : tripJson(t);
            case "/trips/acceptedInfo":
                return mine || (trip != null && has(trip, "offered", tel)) ? tripJson(trip) : err("no such trip");
            case "/trips/sendAlarm":
                if (!mine || trip.optInt("status") != 1) return err("no passenger is waiting for you");
                trip.put("alarm_at", now());
                return ok("the passenger was told you are there");
            case "/trips/passengerBoarded":
                if (!mine || trip.optInt("status") != 1) return err("no passenger is waiting for you");
                put(trip, "status", 2, "boarded_ms", System.currentTimeMillis());
                return ok("have a good trip");
            case "/trips/cancel":
                if (!mine || trip.optInt("status") > 2) return put(err("no such trip"), "id", "0");
                put(trip, "status", 4, "repealer", "D.", "cancel_reason", g(p, "reason", ""));
                return put(ok("the trip was cancelled"), "err_msg", "");
            case "/trips/finish":
                return finish(d, mine ? trip : null);
            case "/trips/edit/getNewInfo":
                if (t == null || !t.has("edit")) return err("nothing was changed");
                return put(ok(""), "current", pick(t, EDIT), "new", t.getJSONObject("edit"));
            case "/trips/edit/acceptNewInfo": {
                if (t == null || !t.has("edit")) return err("nothing was changed");
                JSONObject e = (JSONObject) t.remove("edit");
                t.put("p_price", t.optInt("p_price") + e.optInt("price") - t.optInt("price"));
                for (String k : EDIT) t.put(k, e.get(k));
                t.put("distance", distance(t));
                return ok("the trip was changed");
            }
            case "/trips/list": {
                Predicate<JSONObject> f = o -> tel.equals(o.optString("driver")) && o.optInt("status") >= 3;
                return put(new JSONObject(), "count", rows(trips, f, true, 0, 1 << 30).length(), "list", rows(trips, f, true, num(g(p, "last_id", "0")), 10,
                        "id", "src_title", "dst_title", "two_dst_title", "two_dst", "price", "p_price", "returned", "pause_minutes", "in_order", "request_time", "status", "msg_count"));
            }
            case "/trips/getReport":
                return rows(reports, o -> o.optInt("trip") == num(id) && tel.equals(o.optString("tel")), false, 0, 1 << 30,
                        "subject", "sections", "msg", "created_at", "id", "operator_id");
            case "/trips/report":
                if (!mine) return err("no such trip");
                put(rec(reports), "trip", trip.getInt("id"), "tel", tel, "subject", g(p, "subject", ""), "sections", g(p, "section", ""), "msg", g(p, "msg", ""), "operator_id", 0);
                trip.put("msg_count", trip.optInt("msg_count") + 1);
                return ok("your report was sent");
            case "/trips/addFavorite":
                if (ll(g(p, "location", "")) == null) return err("choose a place");
                put(rec(favourites), "tel", tel, "location", p.get("location"), "title", g(p, "title", ""), "auto_accept", num(g(p, "auto_accept", "0")),
                        "expires_ms", System.currentTimeMillis() + 60000L * num(g(p, "expire_minutes", "0")));
                return ok("the place was saved");
            case "/trips/giveRate":
                if (!mine || trip.optInt("status") != 3) return err("no such trip");
                put(trip, "passenger_rate", num(g(p, "rate", "0")), "rate_comment", g(p, "comment", ""));
                return ok("thank you");
            case "/chat/get":
            case "/chat/post": {
                final int bk = "1".equals(p.get("is_booking")) ? 1 : 0;
                final JSONObject c = bk == 1 ? byId(bookings, id) : mine ? trip : t;
                if (c == null || !tel.equals(c.optString("driver"))) return r.equals("/chat/get") ? new JSONArray() : err("there is no trip to write about");
                if (r.equals("/chat/post")) {
                    put(rec(chat), "trip", c.getInt("id"), "is_booking", bk, "msg", g(p, "msg", ""), "sender_passenger_is", 0);
                    return ok("sent");
                }
                return rows(chat, o -> o.optInt("trip") == c.optInt("id") && o.optInt("is_booking") == bk, false, 0, 1 << 30,
                        "id", "msg", "created_at", "sender_passenger_is");
            }
            case "/bookings/getAll": {
                double[] at = ll(g(p, "location", ""));
                JSONArray a = new JSONArray();
                for (JSONObject o : bookings) {
                    double[] src = ll(o.optString("src"));
                    if (o.optInt("status") == 0 && (at == null || src == null || km(at, src) <= 50)) a.put(pick(o, BOOKING));
                }
                return a;
            }
            case "/bookings/accept":
                if (b == null || b.optInt("status") != 0) return err("this booking is no longer available");
                put(b, "status", 1, "driver", tel);
                return ok("the booking is yours");
            case "/bookings/cancel":
                if (b == null || b.optInt("status") != 1 || !tel.equals(b.optString("driver"))) return put(err("no such booking"), "err_msg", "");
                put(b, "status", 0, "driver", "");
                return put(ok("the booking was given up"), "err_msg", "");
            case "/bookings/start": {
                if (b == null || b.optInt("status") != 1 || !tel.equals(b.optString("driver"))) return err("no such booking");
                if (t != null) return err("finish your current trip first");
                Map<String, String> m = new HashMap<>();
                for (String k : TEXT) m.put(k, b.optString(k));
                for (String k : NUM) m.put(k, b.optString(k));
                JSONObject n = put(ride(trips, m), "status", 1, "driver", tel, "booking", b.getInt("id"));
                n.getJSONArray("offered").put(tel);
                put(b, "status", 2, "trip", n.getInt("id"));
                return put(ok("the trip has started"), "payment_mode", n.getString("payment_mode"), "id", n.getString("id"));
            }
            case "/bookings/getAccepted":
                return rows(bookings, o -> tel.equals(o.optString("driver")) && o.optInt("status") == 1, false, 0, 1 << 30, BOOKING);
            case "/settings/get":
                return put(ok(""), "map_index", d.optInt("map_index"));
            case "/settings/set":
                set(d, p, "map_index");
                return ok("your settings were saved");
            case "/profile/getInfo":
                return put(pick(d, "gavahiname_type", "code_meli", "birthday", "phone_number", "zip_code", "address", "gavahiname_date"), "status", "ok");
            case "/profile/setInfo":
                set(d, p, "code_meli", "birthday", "phone_number", "zip_code", "address", "gender", "gavahiname_date", "gavahiname_type", "email");
                return ok("your profile was saved");
            case "/bank/get":
                // bank_msg: a note of the operator on the bank details (e.g. a wrong sheba), shown by the app
                return put(ok(d.optString("bank_msg")), "bank_name", d.optString("bank_name"), "shomare_shaba", d.optString("sheba_num"), "sahebe_hesab", d.optString("owner_name"));
            case "/bank/set":
                set(d, p, "sheba_num", "owner_name", "bank_name");
                return ok("your bank details were saved");
            case "/car/getInfo":
                return put(pick(d, "car_name", "car_color", "car_model", "moayene_expired", "bime_sales_expired", "malek_khodroo", "code_meli_malek", "pelak"), "status", "ok", "msg", "");
            case "/car/setInfo": {
                set(d, p, "car_name", "car_model", "malek_khodroo", "code_meli_malek", "car_color", "img_type", "moayene_expired", "bime_sales_expired");
                if (p.containsKey("plaque")) {
                    // the app splits pelak on " " into exactly four parts
                    String[] in = p.get("plaque").split(" ", -1), out = new String[4];
                    for (int i = 0; i < 4; i++) out[i] = i < in.length && !in[i].isEmpty() ? in[i] : "0";
                    d.put("pelak", String.join(" ", out));
                }
                if (files.containsKey("img")) carImages.put(tel, files.get("img"));
                return ok("your car details were saved");
            }
            case "/get/deprecation": {
                long k = (long) d.optDouble("km");
                return put(new JSONObject(), "roghan_motor", "" + k % 6000, "filter_hava", "" + k % 6000, "filter_roghan", "" + k % 6000,
                        "lent_tormoz", "" + k % 40000, "lastic", "" + k % 50000, "filter_benzin", "" + k % 50000);
            }
            case "/get/incomeChart": {
                int type = num(g(p, "type", "1")), field = type == 1 ? Calendar.HOUR_OF_DAY : type == 2 ? Calendar.DAY_OF_MONTH : Calendar.MONTH;
                Calendar c = day(g(p, "date", ""));
                if (type == 2) c.add(Calendar.DAY_OF_MONTH, -6);
                if (type == 3) {
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.add(Calendar.MONTH, -11);
                }
                SimpleDateFormat f = new SimpleDateFormat(type == 1 ? "yyyy-MM-dd HH:00:00" : type == 2 ? "yyyy-MM-dd 00:00:00" : "yyyy-MM", Locale.US);
                JSONArray a = new JSONArray();
                for (int i = 0; i < (type == 1 ? 24 : type == 2 ? 7 : 12); i++) {
                    Date from = c.getTime();
                    c.add(field, 1);
                    a.put(put(new JSONObject(), "income", "" + income(tel, from.getTime(), c.getTimeInMillis()), "date", f.format(from)));
                }
                return a;
            }
            case "/get/messagesList":
                return rows(notices, o -> o.optString("tel").isEmpty() || tel.equals(o.optString("tel")), true, num(g(p, "last_id", "0")), 10, "id", "body", "updated_at");
            case "/get/turnOver":
                return rows(transactions, o -> tel.equals(o.optString("tel")), true, num(g(p, "last_id", "0")), 10, "id", "updated_at", "driver_share", "payment_mode");
            case "/get/ponyList":
                return rows(payouts, o -> tel.equals(o.optString("tel")), true, num(g(p, "last_id", "0")), 10, "id", "updated_at", "amount", "tracking_code");
            case "/get/refInfo": {
                // passengers sign up with the invite code the app shares: the hash (InvitePeopleActivity:214)
                Predicate<JSONObject> f = o -> d.optString("hash").equals(o.optString("ref"));
                int cnt = rows(accounts, f, true, 0, 1 << 30).length();
                JSONArray a = rows(accounts, f, true, num(g(p, "last_id", "0")), 10, "all_commission", "price_last_transit", "date_last_transit", "name", "passenger_is", "id");
                for (int i = 0; i < a.length(); i++) a.getJSONObject(i).put("cnt", cnt);
                return a;
            }
            case "/get/partyContract":
                return new JSONArray(parties);
            case "/get/newReward": {
                JSONObject c = byId(parties, g(p, "party_id", ""));
                if (c == null || !"1".equals(c.optString("active"))) return err("this offer has ended");
                if (g(p, "mobile", "").isEmpty()) return err("enter the mobile number");
                put(rec(rewards), "driver", tel, "tel", p.get("mobile"), "party_id", c.getInt("id"), "party_title", c.optString("title"), "prize", c.optString("prize"), "confirm", 0);
                return ok("your request was sent");
            }
            case "/get/rewardsList":
                return rows(rewards, o -> tel.equals(o.optString("driver")), true, 0, 1 << 30, "confirm", "created_at", "tel", "party_title", "updated_at", "prize");
            case "/prize/transfer": {
                int amount = num(g(p, "amount", "0"));
                String to = g(p, "passenger_tel", "");
                JSONObject a = acct(to, 1) != null ? acct(to, 1) : acct(to, 0);
                if (amount <= 0) return err("enter an amount");
                if (a == null || a == d) return err("no account has this number");
                if (amount > d.optInt("credit")) return err("your credit is not enough");
                d.put("credit", d.optInt("credit") - amount);
                a.put("credit", a.optInt("credit") + amount);
                return put(ok("the credit was transferred"), "new_credit", d.optInt("credit"));
            }
        }
        throw new Fail(404, "no route " + r);
    }

    /** The passengers' side: offers, bookings, chat, edits, cancels, ratings, sign-up with a driver's code. */
    Object passenger(String r, Map<String, String> p) throws JSONException {
        JSONObject t = byId("1".equals(p.get("is_booking")) ? bookings : trips, g(p, "trip_id", "")), d = t == null ? null : acct(t.optString("driver"), 0);
        switch (r) {
            case "/passenger/register": {
                JSONObject c = customer(g(p, "tel", ""), g(p, "name", ""));
                if (c == null) return err("enter the mobile number");
                set(c, p, "name", "ref", "credit");
                return put(ok("registered"), "id", c.getInt("id"));
            }
            case "/passenger/offer": {
                JSONObject n = ride(trips, p);
                customer(n.optString("passenger_tel"), n.optString("passenger_name"));
                double[] src = ll(n.optString("src"));
                for (JSONObject o : accounts) {
                    double[] at = ll(o.optString("pos"));
                    if (o.optInt("passenger_is") == 0 && (p.containsKey("driver") ? o.optString("tel").equals(g(p, "driver", "-"))
                            : "1".equals(o.optString("driver_status")) && activeTrip(o.optString("tel")) == null && at != null && src != null && km(at, src) <= 5)) {
                        n.getJSONArray("offered").put(o.optString("tel"));
                        push(o, "type", "3", "body", "a new trip to " + n.optString("dst_title"), "activityName", "NewRequest");
                    }
                }
                return put(ok("offered"), "id", n.getInt("id"), "drivers", n.getJSONArray("offered"));
            }
            case "/passenger/booking": {
                JSONObject n = ride(bookings, p);
                customer(n.optString("passenger_tel"), n.optString("passenger_name"));
                n.put("traffic_range", n.getInt("trafic_range"));
                return put(ok("booked"), "id", n.getInt("id"));
            }
            case "/passenger/chat": {
                if (d == null) return err("no driver has this trip");
                int bk = "1".equals(p.get("is_booking")) ? 1 : 0;
                JSONObject c = put(rec(chat), "trip", t.getInt("id"), "is_booking", bk, "msg", g(p, "msg", ""), "sender_passenger_is", 1);
                // the app reads is_booking as the booking's id (0 = the current trip)
                push(d, "type", "5", "notify_id", "5", "body", c.getString("msg"), "activityName", bk == 1 ? "ReservesList" : "InTransit",
                        "message", put(new JSONObject(), "msg", c.getString("msg"), "is_booking", bk == 1 ? t.getInt("id") : 0).toString());
                return put(ok("sent"), "id", c.getInt("id"));
            }
            case "/passenger/edit": {
                if (d == null || t.optInt("status") > 2) return err("no driver has this trip");
                JSONObject e = pick(t, EDIT);
                for (String k : EDIT) if (p.containsKey(k)) e.put(k, e.opt(k) instanceof Integer ? num(p.get(k)) : p.get(k));
                t.put("edit", e);
                push(d, "type", "6", "notify_id", "6", "body", "the passenger changed the trip", "activityName", "EditTransitDialog");
                return ok("sent to the driver");
            }
            case "/passenger/cancel":
                if (t == null || t.optInt("status") > 2) return err("no such trip");
                put(t, "status", 4, "repealer", "P.", "cancel_reason", g(p, "reason", ""));
                if (d != null && !"1".equals(p.get("is_booking")))
                    push(d, "type", "2", "notify_id", "2", "body", "the passenger cancelled the trip", "activityName", "InTransit");
                return ok("cancelled");
            case "/passenger/rate":
                if (d == null || t.optInt("status") != 3) return err("no such trip");
                put(d, "rate_sum", d.optInt("rate_sum") + num(g(p, "rate", "0")), "rate_count", d.optInt("rate_count") + 1);
                return ok("thank you");
        }
        throw new Fail(404, "no route " + r);
    }

    /** The operator's side, and reads for tests. */
    Object admin(String r, Map<String, String> p) throws JSONException {
        String tel = g(p, "tel", "");
        JSONObject d = acct(tel, 0);
        switch (r) {
            case "/admin/driver": {
                // GET tel=...: the driver's record; any other field given: create or change the driver
                if (p.size() > 1 && !tel.isEmpty()) {
                    if (d == null) d = account(tel, 0);
                    p.remove("create");
                    set(d, p);
                }
                if (d == null) return err("no such driver");
                JSONObject t = activeTrip(tel);
                return put(new JSONObject(d.toString()), "active_trip", t == null ? new JSONObject() : t, "code", codes.containsKey(tel) ? codes.get(tel) : "",
                        "car_img_bytes", carImages.containsKey(tel) ? carImages.get(tel).length : 0);
            }
            case "/admin/code":
                return put(new JSONObject(), "tel", tel, "code", codes.containsKey(tel) ? codes.get(tel) : "");
            case "/admin/trip": {
                JSONObject t = byId("1".equals(p.get("is_booking")) ? bookings : trips, g(p, "id", ""));
                return t == null ? err("no such trip") : t;
            }
            case "/admin/settings":
                set(settings, p);
                return settings;
            case "/admin/notice": {
                JSONObject n = put(rec(notices), "tel", tel, "body", g(p, "body", ""));
                for (JSONObject o : accounts)
                    if (o.optInt("passenger_is") == 0 && (tel.isEmpty() || tel.equals(o.optString("tel"))))
                        push(o, "type", "0", "body", n.getString("body"), "activityName", "MessagesList");
                return put(ok("posted"), "id", n.getInt("id"));
            }
            case "/admin/push": {
                if (d == null) return err("no such driver");
                List<Object> kv = new ArrayList<>();
                for (String k : NINE) if (p.containsKey(k)) { kv.add(k); kv.add(p.get(k)); }
                push(d, kv.toArray());
                return ok("pushed");
            }
            case "/admin/pushes":
                return rows(pushes, o -> tel.isEmpty() || tel.equals(o.optString("tel")), false, 0, 1 << 30, "tel", "queue", "body");
            case "/admin/party": {
                JSONObject c = put(rec(parties), "active", "1", "title", "", "comment", "", "prize", "0", "logo", "", "url", "");
                set(c, p);
                return put(ok("added"), "id", c.getInt("id"));
            }
            case "/admin/reward": {
                JSONObject w = byId(rewards, g(p, "id", ""));
                if (w == null || w.optInt("confirm") != 0) return err("no such request");
                put(w, "confirm", num(g(p, "confirm", "1")), "updated_at", now());
                JSONObject o = acct(w.optString("driver"), 0);
                if (w.getInt("confirm") == 1 && o != null) credit(o, num(w.optString("prize")), 3);
                return ok("done");
            }
            case "/admin/credit": {
                // a gift (3), cooperation (4) or penalty (5, negative amount) the operator records, at= "yyyy-MM-dd HH:mm:ss" or now
                if (d == null) return err("no such driver");
                credit(d, num(g(p, "amount", "0")), num(g(p, "payment_mode", "3")));
                JSONObject o = transactions.get(transactions.size() - 1);
                put(o, "created_at", g(p, "at", o.getString("created_at")), "updated_at", g(p, "at", o.getString("updated_at")));
                return put(ok("recorded"), "id", o.getInt("id"));
            }
            case "/admin/payout": {
                if (d == null) return err("no such driver");
                int amount = num(g(p, "amount", "0"));
                d.put("credit", d.optInt("credit") - amount);
                JSONObject o = put(rec(payouts), "tel", tel, "amount", "" + amount, "tracking_code", g(p, "tracking_code", "" + (100000 + rnd.nextInt(900000))));
                return put(ok("paid"), "id", o.getInt("id"));
            }
            case "/admin/report": {
                // the operator's answer to a trip's report (operator_id other than 0)
                JSONObject t = byId(trips, g(p, "trip_id", ""));
                if (t == null) return err("no such trip");
                put(rec(reports), "trip", t.getInt("id"), "tel", t.optString("driver"), "subject", g(p, "subject", ""), "sections", g(p, "section", ""),
                        "msg", g(p, "msg", ""), "operator_id", Math.max(1, num(g(p, "operator_id", "1"))));
                t.put("msg_count", t.optInt("msg_count") + 1);
                return ok("answered");
            }
            case "/admin/place":
                if (ll(g(p, "location", "")) == null) return err("location is lat,lng");
                return put(ok("added"), "id", put(rec(places), "title", g(p, "title", ""), "location", p.get("location")).getInt("id"));
        }
        throw new Fail(404, "no route " + r);
    }

    Object finish(JSONObject d, JSONObject t) throws JSONException {
        if (t == null || t.optInt("status") != 2) return put(new JSONObject(), "status", "0", "msg", "this trip cannot be finished");
        int before = d.optInt("credit"), price = t.optInt("price"), fee = price * settings.optInt("commission") / 100;
        // cash (2): the passenger paid p_price to the driver; otherwise the whole price comes as credit
        int share = (t.optInt("payment_mode") == 2 ? price - t.optInt("p_price") : price) - fee + t.optInt("sub_seed");
        put(t, "status", 3, "finished_ms", System.currentTimeMillis());
        credit(d, share, t.optInt("payment_mode"));
        // what the trip earned, cash or credit alike: the income chart counts this, not the credit movement
        transactions.get(transactions.size() - 1).put("earned", price - fee + t.optInt("sub_seed"));
        JSONObject c = acct(t.optString("passenger_tel"), 1);
        if (c != null) {
            if (t.optInt("payment_mode") != 2) c.put("credit", c.optInt("credit") - t.optInt("p_price"));
            for (JSONObject o : accounts)
                if (o.optInt("passenger_is") == 0 && !c.optString("ref").isEmpty() && c.optString("ref").equals(o.optString("hash"))) {
                    put(c, "all_commission", c.optInt("all_commission") + fee / 10, "price_last_transit", "" + price, "date_last_transit", now());
                    credit(o, fee / 10, 4);
                }
        }
        int after = d.optInt("credit");
        return put(new JSONObject(), "status", "1", "before_credit", before, "after_credit", after, "msg", "the trip is finished",
                "err_msg", after < 0 ? "your credit is below zero; please top it up" : "");
    }

    void credit(JSONObject d, int amount, int mode) throws JSONException {
        d.put("credit", d.optInt("credit") + amount);
        put(rec(transactions), "tel", d.optString("tel"), "driver_share", "" + amount, "payment_mode", mode);
    }

    JSONObject loginReply(JSONObject d) throws JSONException {
        String tel = d.optString("tel");
        JSONObject t = activeTrip(tel);
        Calendar c = day("");
        int done = rows(trips, o -> tel.equals(o.optString("driver")) && o.optInt("status") == 3, false, 0, 1 << 30).length();
        JSONObject r = put(pick(d, "fname", "lname", "email", "gender", "address", "car_mode", "hash", "car_name", "car_model", "credit", "avatar", "pelak",
                        "driver_status", "taxi_service_id", "driver_code", "service_status", "is_taxi", "auto_accept", "map_index", "extra_info", "extra_info_link", "wait"),
                "status", "ok", "id", "" + d.getInt("id"), "transit_id", t == null ? "0" : t.getString("id"),
                "total_distance", String.format(Locale.US, "%.1f", d.optDouble("km")), "total_transit", "" + done, "total_vote", "" + d.optInt("rate_count"),
                "avg_rate", String.format(Locale.US, "%.1f", d.optInt("rate_count") == 0 ? 0.0 : d.optDouble("rate_sum") / d.optInt("rate_count")),
                "today", "" + income(tel, c.getTimeInMillis(), c.getTimeInMillis() + 86400000L), "push_item", "mqtt", "e_config", new JSONObject(d.optString("e_config", "{}")),
                "info_status", put(new JSONObject(), "activity_name", d.optString("activity_name"), "msg", d.optString("info_msg"), "index", d.optInt("info_index")));
        // the map style (1 day, other night) only once the operator has set one
        if (d.has("style")) r.put("style", d.get("style"));
        return r;
    }

    JSONObject tripJson(JSONObject t) throws JSONException {
        int left = t.optInt("pause_minutes");
        if (t.optInt("status") == 2) left = Math.max(0, left - (int) ((System.currentTimeMillis() - t.optLong("boarded_ms")) / 60000));
        return put(pick(t, TRIP), "remaining_time", left);
    }

    JSONObject offer(JSONObject t, JSONObject d) throws JSONException {
        JSONArray legs = new JSONArray(), toSrc = new JSONArray();
        for (String k : new String[]{"src", "two_dst", "dst"})
            if (ll(t.optString(k)) != null) legs.put(put(new JSONObject(), "latlng", t.optString(k)));
        if (ll(d.optString("pos")) != null) toSrc.put(put(new JSONObject(), "latlng", d.optString("pos")));
        toSrc.put(put(new JSONObject(), "latlng", t.optString("src")));
        return put(pick(t, OFFER), "steps", put(new JSONObject(), "legs", legs), "to_src", put(new JSONObject(), "legs", toSrc));
    }

    /** A trip or booking from passenger fields; the price defaults to the tariff for its distance. */
    JSONObject ride(List<JSONObject> into, Map<String, String> p) throws JSONException {
        JSONObject t = rec(into);
        for (String k : TEXT) t.put(k, g(p, k, ""));
        for (String k : NUM) t.put(k, num(g(p, k, "")));
        t.put("distance", distance(t));
        if (!p.containsKey("price")) t.put("price", (int) Math.round(3000 + 1500 * Double.parseDouble(t.getString("distance"))) / 100 * 100);
        if (!p.containsKey("p_price")) t.put("p_price", t.getInt("price"));
        if (!p.containsKey("payment_mode")) t.put("payment_mode", 2);
        if (!p.containsKey("wait")) t.put("wait", 30);
        if (t.getString("start_time").isEmpty()) t.put("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 3600000L)));
        return put(t, "status", 0, "driver", "", "repealer", "", "offered", new JSONArray(), "rejected", new JSONArray(), "msg_count", 0, "request_time", t.getString("created_at"));
    }

    static String distance(JSONObject t) {
        double[] a = ll(t.optString("src")), two = ll(t.optString("two_dst")), b = ll(t.optString("dst"));
        double k = a == null || b == null ? 0 : two == null ? km(a, b) : km(a, two) + km(two, b);
        return String.format(Locale.US, "%.1f", k);
    }

    JSONObject places(String q) throws JSONException {
        List<String[]> all = new ArrayList<>();
        for (JSONObject o : places) all.add(new String[]{o.optString("title"), o.optString("location")});
        for (JSONObject o : favourites) all.add(new String[]{o.optString("title"), o.optString("location")});
        for (List<JSONObject> l : new List[]{trips, bookings})
            for (JSONObject o : l)
                for (String k : new String[]{"src", "dst", "two_dst"}) all.add(new String[]{o.optString(k + "_title"), o.optString(k)});
        JSONArray res = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (String[] e : all) {
            double[] at = ll(e[1]);
            if (!q.isEmpty() && at != null && e[0].toLowerCase(Locale.US).contains(q) && !seen.contains(e[0])) {
                seen.add(e[0]);
                res.put(put(new JSONObject(), "display_name", e[0], "lat", "" + at[0], "lon", "" + at[1]));
            }
        }
        return put(new JSONObject(), "results", res, "type", "osm");
    }

    void push(JSONObject d, Object... kv) throws JSONException {
        JSONObject m = new JSONObject();
        for (String k : NINE) m.put(k, k.equals("type") || k.equals("notify_id") ? "0" : "");
        put(m, kv);
        String q = d.optString("id") + "_" + d.optString("device_id");
        pushes.add(put(new JSONObject(), "tel", d.optString("tel"), "queue", q, "body", m));
        if (!d.optString("device_id").isEmpty()) backend.publish(q, m.toString());
        else System.out.println("backend: " + d.optString("tel") + " has no device_id yet; push not sent: " + m);
    }

    JSONObject auth(Map<String, String> p) {
        JSONObject d = acct(g(p, "tel", ""), 0);
        if (d == null || d.optString("pass").isEmpty() || !d.optString("pass").equals(p.get("password"))) throw new Fail(401, "unauthorized");
        return d;
    }

    JSONObject acct(String tel, int passengerIs) {
        for (JSONObject o : accounts) if (!tel.isEmpty() && tel.equals(o.optString("tel")) && o.optInt("passenger_is") == passengerIs) return o;
        return null;
    }

    JSONObject customer(String tel, String name) throws JSONException {
        JSONObject c = acct(tel, 1);
        return c != null || tel.isEmpty() ? c : put(account(tel, 1), "name", name);
    }

    JSONObject account(String tel, int passengerIs) throws JSONException {
        JSONObject o = put(rec(accounts), "tel", tel, "passenger_is", passengerIs, "name", "", "credit", 0, "ref", "",
                "all_commission", 0, "price_last_transit", "0", "date_last_transit", "");
        if (passengerIs == 0) put(o, "pass", "", "token", "", "device_id", "", "fname", "", "lname", "", "email", "", "gender", 0, "address", "",
                "car_mode", "1", "hash", Long.toHexString(rnd.nextLong()), "car_name", "", "car_model", "", "avatar", "", "pelak", "0 0 0 0",
                "driver_status", "0", "taxi_service_id", "0", "driver_code", "" + (1000 + o.getInt("id")), "service_status", 1, "is_taxi", 0,
                "auto_accept", 0, "map_index", 0, "extra_info", "", "extra_info_link", "", "wait", "", "activity_name", "", "info_msg", "",
                "km", 0.0, "pos", "", "rate_sum", 0, "rate_count", 0, "gavahiname_type", 0, "code_meli", "", "birthday", "",
                "phone_number", "", "zip_code", "", "gavahiname_date", "", "sheba_num", "", "owner_name", "", "bank_name", "",
                "car_color", "", "bime_sales_expired", "", "malek_khodroo", "", "code_meli_malek", "", "moayene_expired", "", "img_type", "0");
        return o;
    }

    JSONObject activeTrip(String tel) {
        for (JSONObject o : trips) if (tel.equals(o.optString("driver")) && (o.optInt("status") == 1 || o.optInt("status") == 2)) return o;
        return null;
    }

    /** The driver's earnings in [from, to): each finished trip's earnings, and the other transactions (gifts, commissions, penalties). */
    int income(String tel, long from, long to) {
        int sum = 0;
        for (JSONObject o : transactions) {
            long at = time(o.optString("created_at"));
            if (tel.equals(o.optString("tel")) && at >= from && at < to) sum += o.optInt("earned", num(o.optString("driver_share")));
        }
        return sum;
    }

    /** Newest first (ids below lastId when it is above 0) or oldest first, at most max rows of the given keys. */
    static JSONArray rows(List<JSONObject> l, Predicate<JSONObject> f, boolean newest, int lastId, int max, String... keys) throws JSONException {
        JSONArray a = new JSONArray();
        for (int i = 0; i < l.size() && a.length() < max; i++) {
            JSONObject o = l.get(newest ? l.size() - 1 - i : i);
            if (f.test(o) && (lastId <= 0 || o.optInt("id") < lastId)) a.put(pick(o, keys));
        }
        return a;
    }

    JSONObject rec(List<JSONObject> into) throws JSONException {
        JSONObject o = put(new JSONObject(), "id", ++seq, "created_at", now(), "updated_at", now());
        into.add(o);
        return o;
    }

    static JSONObject byId(List<JSONObject> l, String id) {
        for (JSONObject o : l) if (o.optInt("id") == num(id) && num(id) > 0) return o;
        return null;
    }

    static boolean has(JSONObject o, String arr, String v) {
        JSONArray a = o.optJSONArray(arr);
        for (int i = 0; a != null && i < a.length(); i++) if (v.equals(a.optString(i))) return true;
        return false;
    }

    /** Copies the given fields of p (all of them when none are named), keeping a number field a number. */
    static void set(JSONObject o, Map<String, String> p, String... keys) throws JSONException {
        for (String k : keys.length == 0 ? p.keySet().toArray(new String[0]) : keys)
            if (p.containsKey(k)) o.put(k, o.opt(k) instanceof Integer ? (Object) num(p.get(k)) : o.opt(k) instanceof Double ? (Object) Double.parseDouble(p.get(k)) : p.get(k));
    }

    static JSONObject put(JSONObject o, Object... kv) throws JSONException {
        for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject pick(JSONObject o, String... keys) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : keys) r.put(k, o.has(k) ? o.get(k) : "");
        return r;
    }

    static JSONObject ok(String msg) throws JSONException {
        return put(new JSONObject(), "status", "ok", "msg", msg);
    }

    static JSONObject err(String msg) throws JSONException {
        return put(new JSONObject(), "status", "error", "msg", msg);
    }

    static String g(Map<String, String> p, String k, String def) {
        String v = p.get(k);
        return v == null || v.isEmpty() ? def : v;
    }

    static int num(String s) {
        String v = s == null ? "" : s.replaceAll("\\..*", "").replaceAll("[^0-9-]", "");
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "lat,lng" to {lat, lng}; null when unreadable or "0,0" (no point). */
    static double[] ll(String s) {
        try {
            String[] a = s.split(",");
            double[] r = {Double.parseDouble(a[0]), Double.parseDouble(a[1])};
            return r[0] == 0 && r[1] == 0 ? null : r;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    /** Midnight of "y-m-d" (unpadded parts are fine), or of today. */
    static Calendar day(String ymd) {
        Calendar c = Calendar.getInstance();
        String[] a = ymd.trim().split("-");
        if (a.length == 3) c.set(num(a[0]), num(a[1]) - 1, num(a[2]));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** "yyyy-MM-dd HH:mm:ss" in ms, or -1 when unreadable. */
    static long time(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(s).getTime();
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
