// Replacement for the notification server that defaults.server_name names, which cannot be had
// here: it keeps the alerts in memory and answers the app's commands over HTTP on loopback.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps alerts in memory and answers the app's JSON commands over HTTP on a loopback port that the
 * system picks at start. Each request body is an envelope whose payload field holds a second JSON
 * string. handle is synchronized, so these change only one request at a time: the alert list, the
 * id counter, the vote set (one entry per alert id and origin) and the set of origins already sent
 * the message. Every reply is a JSON array. Unknown commands and any parse or missing-key error
 * give status 400.
 */
public class notification_server implements HttpHandler {

    static final double earth_radius_miles = 3958.8;

    private final HttpServer server;
    private final List<JSONObject> alerts = new ArrayList<JSONObject>();
    private final Set<String> votes = new HashSet<String>();
    private final Set<String> told = new HashSet<String>();
    private final JSONObject message;
    private int next_id = 1;

    // message: the broadcast {title, content} handed once to each origin, or null for none
    public notification_server(JSONObject message) throws Exception {
        this.message = message;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/notification";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) {
        int status = 200;
        JSONArray reply = new JSONArray();
        try {
            JSONObject envelope = new JSONObject(read(exchange.getRequestBody()));
            JSONObject payload = new JSONObject(envelope.getString("payload"));
            String command = envelope.getString("command");
            if (command.equals("get_alerts")) {
                double radius = payload.getDouble("accuracy");
                JSONArray categories = payload.getJSONArray("categories");
                for (JSONObject alert : alerts) {
                    if (distance_miles(alert, payload.getDouble("latitude"), payload.getDouble("longitude")) <= radius
                            && contains(categories, alert.getInt("category")) && !expired(alert))
                        reply.put(alert);
                }
            } else if (command.equals("submit_alert")) {
                JSONObject alert = new JSONObject();
                for (String key : new String[]{"origin", "title", "content", "ttl", "category", "latitude", "longitude"})
                    alert.put(key, payload.get(key));
                alert.put("id", String.valueOf(next_id++));
                alert.put("votes", 0);
                alert.put("timestamp", utc_format().format(new Date()));
                alerts.add(alert);
                reply.put(alert);
            } else if (command.equals("delete_alert")) {
                JSONArray ids = payload.getJSONArray("id");
                for (Iterator<JSONObject> it = alerts.iterator(); it.hasNext(); ) {
                    JSONObject alert = it.next();
                    if (alert.getString("origin").equals(payload.getString("origin"))
                            && contains(ids, alert.getString("id"))) {
                        it.remove();
                        reply.put(alert);
                    }
                }
            } else if (command.equals("vote")) {
                JSONObject alert = find(payload.getString("id"));
                int type = payload.getInt("vote_type");
                if (alert == null)
                    status = 404;
                else if (type != 1 && type != 2)
                    status = 400;
                else if (!votes.add(alert.getString("id") + "/" + payload.getString("origin")))
                    status = 403;
                else {
                    alert.put("votes", alert.getInt("votes") + (type == 1 ? 1 : -1));
                    reply.put(alert);
                }
            } else if (command.equals("get_message")) {
                if (message != null && told.add(payload.getString("origin")))
                    reply.put(message);
                else
                    status = 404;
            } else
                status = 400;
        } catch (Exception e) {
            status = 400;
        }
        try {
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    private JSONObject find(String id) throws Exception {
        for (JSONObject alert : alerts)
            if (alert.getString("id").equals(id))
                return alert;
        return null;
    }

    static SimpleDateFormat utc_format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static boolean expired(JSONObject alert) throws Exception {
        long posted = utc_format().parse(alert.getString("timestamp")).getTime();
        return posted + alert.getLong("ttl") * 1000L < System.currentTimeMillis();
    }

    // great-circle distance (haversine) between an alert and a point, in miles
    static double distance_miles(JSONObject alert, double latitude, double longitude) throws Exception {
        double lat1 = Math.toRadians(alert.getDouble("latitude")), lat2 = Math.toRadians(latitude);
        double dlat = lat2 - lat1, dlon = Math.toRadians(longitude - alert.getDouble("longitude"));
        double h = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dlon / 2), 2);
        return 2 * earth_radius_miles * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static boolean contains(JSONArray values, Object value) throws Exception {
        for (int i = 0; i < values.length(); i++)
            if (String.valueOf(values.get(i)).equals(String.valueOf(value)))
                return true;
        return false;
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }
}
