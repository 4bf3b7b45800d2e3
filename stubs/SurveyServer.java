// Stand-in for the offer-wall survey server, which can't be had here: it answers only the
// availability check. Run from the project root: java stubs/SurveyServer.java p1 p2
// It serves HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/survey.p12 and answers
// GET /trop/issurveyavailable/<partner>?rid=<user> with {"surveysAvailable": true} when the
// URL-decoded <partner> is among its arguments, else false.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import javax.net.ssl.*;

public class SurveyServer {
    private static final String AVAIL_PATH = "/trop/issurveyavailable/";

    public static void main(String[] args) throws Exception {
        List<String> partners = List.of(args);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/survey.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(AVAIL_PATH, exchange -> {
            String partner = exchange.getRequestURI().getPath().substring(AVAIL_PATH.length());
            byte[] body = ("{\"surveysAvailable\": " + partners.contains(partner) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Survey stand-in on https://127.0.0.1:443 for partners " + partners);
    }
}
