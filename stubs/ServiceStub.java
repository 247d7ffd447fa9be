// Stand-in for the app's server, for trying the app on this machine: the renewal prices and banks,
// emergency renewals (one per device a year) and purchases. Its payment page stands in for the bank
// and answers that the order is unpaid.
// Run: java stubs/ServiceStub.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceStub {

    // id, period in days, price, tax; the amount to pay is price plus tax.
    static final int[][] PRICES = {{1, 30, 150000, 13500}, {2, 180, 800000, 72000}, {3, 365, 1500000, 135000}};
    static final List<Integer> BANKS = List.of(1, 2);
    static final Map<Integer, Instant> lastEmergencyRenewal = new HashMap<>();
    static final Map<String, String> orders = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ServiceStub::handle);
        server.start();
        System.out.println("ServiceStub on http://127.0.0.1:" + port + "/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String route = path.length > 2 ? path[1] + "/" + path[2] : "";
        int code = 200;
        String body;
        if (route.equals("renew/prices")) {
            StringBuilder rows = new StringBuilder();
            for (int[] p : PRICES)
                rows.append(String.format(",{\"id\":%d,\"name\":\"p_%d\",\"time\":\"%d\",\"price\":%d,\"tax\":%d,\"payPrice\":%d}",
                        p[0], p[0], p[1], p[2], p[3], p[2] + p[3]));
            body = "[" + rows.substring(1) + "]";
        } else if (route.equals("renew/banks")) {
            StringBuilder rows = new StringBuilder();
            for (int id : BANKS)
                rows.append(",{\"id\":").append(id).append("}");
            body = "[" + rows.substring(1) + "]";
        } else if (route.equals("renew/emergency")) {
            int deviceId = Integer.parseInt(path[3]);
            Instant last = lastEmergencyRenewal.get(deviceId);
            if (last != null && last.isAfter(Instant.now().minus(Duration.ofDays(365)))) {
                code = 403;
                body = "emergency renewal is possible once a year";
            } else {
                lastEmergencyRenewal.put(deviceId, Instant.now());
                body = "renewed";
            }
        } else if (route.equals("renew/buy")) {
            Map<String, Integer> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], Integer.valueOf(URLDecoder.decode(kv[1], StandardCharsets.UTF_8)));
            }
            int[] price = null;
            for (int[] p : PRICES)
                if (Integer.valueOf(p[0]).equals(form.get("priceId"))) price = p;
            if (price == null || form.get("deviceId") == null || !BANKS.contains(form.get("bankId"))) {
                code = 400;
                body = "unknown price, device or bank";
            } else {
                String order = String.valueOf(orders.size() + 1);
                orders.put(order, String.format("device %d, price %d, bank %d, amount %d",
                        form.get("deviceId"), price[0], form.get("bankId"), price[2] + price[3]));
                body = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/pay/" + order;
            }
        } else if (path.length == 3 && path[1].equals("pay") && orders.containsKey(path[2])) {
            body = "Order " + path[2] + " (" + orders.get(path[2]) + "): unpaid";
        } else {
            code = 404;
            body = "not found";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
