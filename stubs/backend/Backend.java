// Backend replacement (stands in for the app's server at service.example and map.service.example):
// a small in-memory HTTP server (routes and state in Store) that also publishes the app's pushes to
// the real RabbitMQ broker on localhost:5672 (guest/guest). Run standalone with main (port 80 or args[0]).
package backend;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    static final Charset UTF8 = Charset.forName("UTF-8"), LATIN1 = Charset.forName("ISO-8859-1");
    private static Backend instance;

    public final Store store = new Store(this);
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private Connection amqp;

    private Backend(int port) throws IOException {
        // Listens where service.example resolves (stubs/hosts), so runs with other hosts files can share the port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized Backend start(int port) {
        if (instance == null) {
            try {
                instance = new Backend(port);
            } catch (IOException e) {
                throw new IllegalStateException("backend: cannot listen on " + port, e);
            }
            System.out.println("backend: listening on " + port);
        }
        return instance;
    }

    public void stop() {
        synchronized (Backend.class) {
            server.stop(0);
            pool.shutdownNow();
            synchronized (this) {
                try {
                    if (amqp != null) amqp.close();
                } catch (Exception ignored) {
                }
            }
            instance = null;
        }
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = read(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) multipart(body, type, p, files);
            else form(new String(body, UTF8), p);
            out = String.valueOf(store.call(ex.getRequestURI().getPath(), p, files));
        } catch (Store.Fail e) {
            code = e.code;
            out = "{\"status\":\"error\",\"msg\":\"" + e.getMessage() + "\"}";
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            out = "{\"status\":\"error\",\"msg\":\"server error\"}";
        }
        byte[] b = out.getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    /** Publishes one push to the driver's queue; skipped (and logged) when the broker cannot be reached. */
    synchronized void publish(String queue, String json) {
        try {
            if (amqp == null || !amqp.isOpen()) {
                ConnectionFactory f = new ConnectionFactory();
                f.setHost("localhost");
                f.setUsername("guest");
                f.setPassword("guest");
                f.setConnectionTimeout(3000);
                amqp = f.newConnection();
            }
            Channel ch = amqp.createChannel();
            ch.queueDeclare(queue, true, false, false, null);
            ch.basicPublish("", queue, null, json.getBytes(UTF8));
            ch.close();
            System.out.println("backend: pushed to " + queue + ": " + json);
        } catch (Exception e) {
            System.out.println("backend: push to " + queue + " skipped (" + e + "): " + json);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) o.write(buf, 0, n);
        return o.toByteArray();
    }

    /** a=1&b=2 (query strings and urlencoded bodies). */
    static void form(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
    }

    /** multipart/form-data: text parts into p (UTF-8), parts with a filename into files as bytes. */
    static void multipart(byte[] body, String type, Map<String, String> p, Map<String, byte[]> files) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) return;
        for (String part : new String(body, LATIN1).split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) continue;
            String v = part.substring(h + 4);
            byte[] bytes = (v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v).getBytes(LATIN1);
            if (part.substring(0, h).contains("filename=")) files.put(n.group(1), bytes);
            else p.put(n.group(1), new String(bytes, UTF8));
        }
    }
}
