// Stand-in for the fitness club's server, which the app signs in against. From the project's root:
// java stubs/ClubServer.java (on port 8080, where server_url points). It answers from stubs/club-data.properties:
//   GET  /settings  the franchise's settings
//   POST /login     email, password: 200 with a new token and the profile; 401 when they don't match
//   POST /recover   phone, type: 200 when an account has that phone (a code would go out); 404 when none
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class ClubServer {

    private static final Properties data = new Properties();

    public static void main(String[] args) throws IOException {
        try (FileReader reader = new FileReader("stubs/club-data.properties", StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/settings", exchange -> answer(exchange, 200, data.getProperty("settings")));
        server.createContext("/login", ClubServer::login);
        server.createContext("/recover", ClubServer::recover);
        server.start();
        System.out.println("ClubServer on http://localhost:8080/");
    }

    /** An account's password, phone and profile. */
    private static String[] account(String email) {
        return data.getProperty("account." + email, "").split(" ", 3);
    }

    private static void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String[] account = account(form.get("email"));
        if (account.length == 3 && account[0].equals(form.get("password"))) {
            answer(exchange, 200, "{\"token\": \"" + UUID.randomUUID() + "\", \"profile\": " + account[2] + "}");
        } else {
            answer(exchange, 401, "{\"message\": \"Wrong email or password\"}");
        }
    }

    private static void recover(HttpExchange exchange) throws IOException {
        String phone = form(exchange).getOrDefault("phone", "").replaceAll("\\D", "");
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("account.") && account(key.substring(8))[1].equals(phone)) {
                answer(exchange, 200, "{\"sent\": true}");
                return;
            }
        }
        answer(exchange, 404, "{\"message\": \"No account has this phone\"}");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2) {
                form.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
