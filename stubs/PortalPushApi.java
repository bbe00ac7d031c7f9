// Stand-in for the web portal's push API, which can't be had here: an HTTPS server on
// 127.0.0.1:443 that keeps the device tokens POSTed to /api/push/register-device.php and
// removes those POSTed to /api/push/unregister-device.php, answering JSON with a message.
// stubs/start.sh makes its certificate and starts it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PortalPushApi {
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"\\\\]*)\"");
    private static final Set<String> DEVICES = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", PortalPushApi::handle);
        server.start();
        System.out.println("Portal push API stand-in on https://127.0.0.1:443");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean unregister = path.equals("/api/push/unregister-device.php");

        if (!unregister && !path.equals("/api/push/register-device.php")) {
            answer(exchange, 404, "Ruta no encontrada.");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "Método no permitido.");
            return;
        }

        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher token = TOKEN.matcher(body);
        if (!token.find() || token.group(1).isBlank()) {
            answer(exchange, 400, "Falta el token del dispositivo.");
        } else if (!unregister) {
            DEVICES.add(token.group(1));
            answer(exchange, 200, "Dispositivo registrado para notificaciones.");
        } else if (DEVICES.remove(token.group(1))) {
            answer(exchange, 200, "Dispositivo dado de baja de las notificaciones.");
        } else {
            answer(exchange, 404, "El dispositivo no estaba registrado.");
        }
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        String json = "{\"ok\":" + (status == 200) + ",\"message\":\"" + message + "\"}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
