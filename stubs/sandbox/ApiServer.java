/*
 * Serves every request from one handler, handle, which counts it, parses a POST body as JSON and
 * dispatches on the path. The /events route is checked against the insert key and the two /auth
 * routes against the application credentials. Every other route first needs an Authorization
 * header whose token, once a "Bearer " prefix is removed, is in tokens with an expiry still in the
 * future. Replies go through answer or fail, which wrap a result, or a code and message, under a
 * success flag; only the collector's reply is sent without that wrapper. A RuntimeException thrown
 * while routing, such as from a missing body or query, becomes a 400 with code UNKNOWN. Tokens,
 * transactions and events are held only in memory for the server's lifetime, and start must run
 * before url or stop, since both read the server it binds to port 0 on the loopback address.
 */
package sandbox;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in (stubs/) for the payments API server and the metrics collector: an in-process HTTP
 * server on a free port of this machine. It accepts only the application credentials and the
 * users (admins, operators) it was started with, issues random tokens valid for TOKEN_SECONDS,
 * answers its own clock, offers months without interest from MSI_MINIMUM on, authorises a
 * payment unless its total is over DECLINE_OVER or its card's security code does not decrypt
 * (AES/GCM under the SHA-256 of the application secret, IV first) to 3 or 4 digits, keeps each
 * transaction (id, authorisation code, token, voucher) and refunds it once. As the collector it
 * keeps each event sent with its insert key.
 */
public class ApiServer {
    public static final long TOKEN_SECONDS = 3600;
    public static final double MSI_MINIMUM = 300;
    public static final double DECLINE_OVER = 10000;
    private static final int[] MSI_MONTHS = {3, 6, 9, 12};
    private static final double[] MSI_RATES = {0.045, 0.075, 0.10, 0.13};

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String applicationId;
    private final String applicationSecret;
    private final String insertKey;
    private final Map<String, String> admins = new HashMap<>();
    private final Map<String, String> operators = new HashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> transactions = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> events = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger requests = new AtomicInteger();
    private final AtomicInteger nextTransaction = new AtomicInteger(1000);
    private HttpServer server;

    public ApiServer(String applicationId, String applicationSecret, String insertKey) {
        this.applicationId = applicationId;
        this.applicationSecret = applicationSecret;
        this.insertKey = insertKey;
    }

    public ApiServer addAdmin(String email, String password) {
        admins.put(email, password);
        return this;
    }

    public ApiServer addOperator(String email, String password) {
        operators.put(email, password);
        return this;
    }

    public ApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public int requests() {
        return requests.get();
    }

    /** The events the collector kept. */
    public List<Map<String, Object>> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        JsonObject body = method.equals("POST")
                ? gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class) : null;
        String[] parts = path.substring(1).split("/");
        try {
            if (path.equals("/events")) {
                collect(exchange, body);
            } else if (path.equals("/auth/app")) {
                if (!isApplication(body)) fail(exchange, 401, "APP_KEY_INVALID", "Credenciales de aplicación inválidas.");
                else answer(exchange, session());
            } else if (path.equals("/auth/user")) {
                loginUser(exchange, body);
            } else if (!authorised(exchange)) {
                fail(exchange, 401, "TOKEN_EXPIRED", "Token inválido o expirado.");
            } else if (path.equals("/time")) {
                JsonObject time = new JsonObject();
                time.addProperty("time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                answer(exchange, time);
            } else if (path.equals("/months")) {
                answer(exchange, months(Double.parseDouble(query(exchange, "amount"))));
            } else if (path.equals("/payments")) {
                pay(exchange, body);
            } else if (parts.length == 3 && parts[0].equals("payments") && parts[2].equals("documents")) {
                documents(exchange, parts[1]);
            } else if (parts.length == 3 && parts[0].equals("operations") && parts[2].equals("cancel")) {
                refund(exchange, parts[1]);
            } else {
                fail(exchange, 404, "INVALID_FUNCTION", "No existe " + path);
            }
        } catch (RuntimeException e) {
            fail(exchange, 400, "UNKNOWN", "Solicitud inválida: " + e);
        }
    }

    private boolean isApplication(JsonObject body) {
        return body != null && applicationId.equals(text(body, "application_id"))
                && applicationSecret.equals(text(body, "application_secret"));
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private JsonObject session() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        long expires = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        tokens.put(token, expires);
        JsonObject session = new JsonObject();
        session.addProperty("token", token);
        session.addProperty("expires", expires);
        session.addProperty("msi", true);
        session.addProperty("band_card", true);
        return session;
    }

    private void loginUser(HttpExchange exchange, JsonObject body) throws IOException {
        if (!isApplication(body)) {
            fail(exchange, 401, "APP_KEY_INVALID", "Credenciales de aplicación inválidas.");
            return;
        }
        String operator = text(body, "operator");
        Map<String, String> users = operator == null || operator.isEmpty() ? admins : operators;
        String password = users.get(text(body, "email"));
        if (password == null || !password.equals(text(body, "password"))) fail(exchange, 401, "USER_NOT_FOUND", "Usuario o contraseña incorrectos.");
        else answer(exchange, session());
    }

    private boolean authorised(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long expires = header == null ? null : tokens.get(header.replace("Bearer ", ""));
        return expires != null && expires > System.currentTimeMillis() / 1000;
    }

    private static String query(HttpExchange exchange, String key) {
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            if (pair.startsWith(key + "=")) return pair.substring(key.length() + 1);
        }
        throw new IllegalArgumentException("falta " + key);
    }

    private List<Map<String, Object>> months(double amount) {
        List<Map<String, Object>> options = new ArrayList<>();
        if (amount < MSI_MINIMUM) return options;
        for (int i = 0; i < MSI_MONTHS.length; i++) {
            Map<String, Object> option = new HashMap<>();
            option.put("months", MSI_MONTHS[i]);
            option.put("commission", Math.round(amount * MSI_RATES[i] * 100) / 100.0);
            options.add(option);
        }
        return options;
    }

    private void pay(HttpExchange exchange, JsonObject body) throws IOException {
        double amount = Double.parseDouble(text(body, "amount"));
        JsonObject card = body.getAsJsonObject("card");
        if (card == null || text(card, "cardNumber") == null) {
            fail(exchange, 400, "INVALID_CARD", "Falta la tarjeta.");
            return;
        }
        String securityCode = text(card, "cardSecurityCode");
        if (securityCode != null && !securityCode.isEmpty() && !decrypt(securityCode).matches("\\d{3,4}")) {
            fail(exchange, 400, "INVALID_CARD", "Código de seguridad inválido.");
            return;
        }
        if (amount > DECLINE_OVER) {
            fail(exchange, 402, "CARD_DECLINED", "Pago declinado: el monto excede el límite.");
            return;
        }
        JsonObject transaction = new JsonObject();
        transaction.addProperty("transactionId", "TX" + nextTransaction.getAndIncrement());
        transaction.addProperty("authorizationCode", String.format("%06d", random.nextInt(1000000)));
        transaction.addProperty("token", UUID.randomUUID().toString());
        transaction.addProperty("amount", amount);
        transaction.addProperty("tip", Double.parseDouble(text(body, "tip")));
        transaction.add("request", body);
        transactions.put(text(transaction, "transactionId"), transaction);
        JsonObject answer = transaction.deepCopy();
        answer.remove("request");
        answer(exchange, answer);
    }

    /** The plain text of a value the SDK encrypted with the application secret; "" when it does not decrypt. */
    private String decrypt(String encrypted) {
        try {
            byte[] sealed = Base64.getDecoder().decode(encrypted);
            byte[] key = MessageDigest.getInstance("SHA-256").digest(applicationSecret.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
            return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    private void documents(HttpExchange exchange, String token) throws IOException {
        for (JsonObject transaction : transactions.values()) {
            if (token.equals(text(transaction, "token"))) {
                Map<String, Object> voucher = new HashMap<>();
                voucher.put("type", 1);
                voucher.put("documentDescription", "Comprobante");
                voucher.put("image", Base64.getEncoder().encodeToString(("Comprobante " + text(transaction, "transactionId")
                        + " autorización " + text(transaction, "authorizationCode") + " $" + text(transaction, "amount")).getBytes(StandardCharsets.UTF_8)));
                answer(exchange, Collections.singletonList(voucher));
                return;
            }
        }
        fail(exchange, 404, "UNKNOWN", "Transacción desconocida.");
    }

    private void refund(HttpExchange exchange, String transactionId) throws IOException {
        JsonObject transaction = transactions.get(transactionId);
        if (transaction == null) {
            fail(exchange, 404, "UNKNOWN", "Transacción desconocida.");
        } else if (transaction.has("refunded")) {
            fail(exchange, 409, "INVALID_CMD", "La transacción ya fue devuelta.");
        } else {
            transaction.addProperty("refunded", true);
            JsonObject refund = new JsonObject();
            refund.addProperty("transactionId", transactionId);
            refund.addProperty("status", "REFUNDED");
            answer(exchange, refund);
        }
    }

    @SuppressWarnings("unchecked")
    private void collect(HttpExchange exchange, JsonObject body) throws IOException {
        if (!insertKey.equals(exchange.getRequestHeaders().getFirst("X-Insert-Key"))) {
            fail(exchange, 403, "APP_KEY_INVALID", "Insert key inválida.");
            return;
        }
        events.add(gson.fromJson(body, Map.class));
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("uuid", UUID.randomUUID().toString());
        send(exchange, 200, answer);
    }

    private void answer(HttpExchange exchange, Object result) throws IOException {
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("result", result);
        send(exchange, 200, response);
    }

    private void fail(HttpExchange exchange, int status, String code, String message) throws IOException {
        Map<String, Object> error = new HashMap<>();
        error.put("code", code);
        error.put("message", message);
        Map<String, Object> response = new HashMap<>();
        response.put("success", false);
        response.put("result", error);
        send(exchange, status, response);
    }

    private void send(HttpExchange exchange, int status, Object response) throws IOException {
        byte[] bytes = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
