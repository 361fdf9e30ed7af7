// Stand-in for the workshop's API server, which can't be had here. It answers kv.php, getActiveWorkers.php,
// log.php and registerScan.php as the app calls them, from the workers and key-value pairs of a data file
// (stubs/api/data.properties), and keeps and prints the logs and scans that it receives.
// Start: java stubs/api/server/ApiServer.java PORT [DATAFILE]   (listens on 127.0.0.1:PORT)
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> scans = new CopyOnWriteArrayList<>();
    private final Properties data = new Properties();
    private final TreeMap<Integer, String[]> workers = new TreeMap<>(); // workerid -> name, pin value
    private final HttpServer http;

    public ApiServer(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile))) {
            data.load(reader);
        }
        for (String key : data.stringPropertyNames())
            if (key.startsWith("worker."))
                workers.put(Integer.parseInt(key.substring(7)), data.getProperty(key).split(";"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
        form.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
        System.out.println("API " + path + " " + form);
        String answer;
        switch (path) {
            case "/kv.php":
                answer = data.getProperty("kv." + form.get("key"), "");
                break;
            case "/getActiveWorkers.php":
                List<String> list = new ArrayList<>();
                for (Map.Entry<Integer, String[]> w : workers.entrySet())
                    list.add("{\"workerid\":" + w.getKey() + ",\"name\":\"" + w.getValue()[0] + "\",\"pin\":" + w.getValue()[1] + "}");
                answer = "[" + String.join(",", list) + "]";
                break;
            case "/log.php":
                logs.add(form);
                answer = "OK";
                break;
            case "/registerScan.php":
                scans.add(form);
                answer = scanAnswer(form);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // A short text made from the scan: a device registration, a product (its number) or the code as received
    private String scanAnswer(Map<String, String> form) {
        String[] worker = workers.get(Integer.parseInt(form.get("workerid")));
        String name = worker == null ? "unbekannt" : worker[0];
        String message = form.get("message");
        String type = value(message, "t");
        if ("D".equals(type))
            return "Gerät " + value(message, "d") + " registriert von " + name;
        if ("P".equals(type))
            return "Produkt " + value(message, "b") + " erfasst von " + name;
        return "Code " + message + " erfasst von " + name;
    }

    // The first string value under the key in a JSON text (for a product the number b comes before its details)
    private static String value(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty())
            return fields;
        for (String pair : encoded.split("&")) {
            String[] field = pair.split("=", 2); // a field without a value comes without "="
            fields.put(URLDecoder.decode(field[0], StandardCharsets.ISO_8859_1),
                    field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.ISO_8859_1) : "");
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/api/data.properties");
        System.out.println("API server stand-in on 127.0.0.1:" + server.getPort());
    }
}
