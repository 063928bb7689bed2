// Stand-in for the park API server (see the class comment).
package parkservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the park API server, which cannot be had here. It listens on loopback, creates
 * installations, checks the API key and installation token headers, records push tokens and
 * authorises payments. A payment is answered unpaid (402) unless a test's own call has set the
 * answer with setPaymentResponse. Point the app at it with the occasio.api.endpoint setting.
 */
public class ParkApiServer {
    private static final Pattern API_KEY = Pattern.compile("api-key=\"([^\"]*)\"");
    private static final Pattern INSTALLATION_TOKEN = Pattern.compile("installation-token=\"([^\"]*)\"");

    private final String apiKey;
    private final HttpServer server;
    private final Set<String> installationTokens = ConcurrentHashMap.newKeySet();
    private final List<String> pushTokens = new CopyOnWriteArrayList<>();
    private final List<String> paymentRequests = new CopyOnWriteArrayList<>();
    private volatile String paymentResponse;

    public ParkApiServer(String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the occasio.api.endpoint setting. */
    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void setPaymentResponse(String json) {
        paymentResponse = json;
    }

    public int getInstallationCount() {
        return installationTokens.size();
    }

    public List<String> getPushTokens() {
        return pushTokens;
    }

    public List<String> getPaymentRequests() {
        return paymentRequests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        if (!apiKey.equals(find(API_KEY, authorization))) {
            answer(exchange, 403, "{\"flags\":[\"invalid_api_key\"]}");
        } else if (path.equals("/v1/installations") && find(formField("user_identifier"), body) != null) {
            String token = UUID.randomUUID().toString();
            installationTokens.add(token);
            answer(exchange, 200, "{\"token\":\"" + token + "\"}");
        } else if (!installationTokens.contains(String.valueOf(find(INSTALLATION_TOKEN, authorization)))) {
            answer(exchange, 401, "{\"flags\":[\"invalid_installation_token\"]}");
        } else if (path.equals("/v1/push_tokens") && find(formField("token"), body) != null) {
            pushTokens.add(find(formField("token"), body));
            answer(exchange, 200, "{}");
        } else if (path.equals("/v1/payments/authorize")) {
            paymentRequests.add(body);
            String response = paymentResponse;
            answer(exchange, response == null ? 402 : 200, response == null ? "{\"flags\":[\"payment_declined\"]}" : response);
        } else {
            answer(exchange, 404, "{\"flags\":[\"not_found\"]}");
        }
    }

    private static Pattern formField(String name) {
        return Pattern.compile("name=\"" + name + "\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)");
    }

    private static String find(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
