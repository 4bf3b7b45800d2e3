// Stand-in for the offer-wall survey server, which can't be had here: it answers only the
// availability check. Run from the project root: java stubs/SurveyServer.java p1 p2
// It serves HTTPS on 127.0.0.1:443 with the self-signed certificate in stubs/survey.p12 and answers
// GET /trop/issurveyavailable/<partner>?rid=<user> with {"surveysAvailable": true} when the
// URL-decoded <partner> is among its arguments, else false. It reads the request line itself.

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
        ServerSocket server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Survey stand-in on https://127.0.0.1:443 for partners " + partners);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> answer(socket, partners)).start();
        }
    }

    private static void answer(Socket socket, List<String> partners) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] requestLine = String.valueOf(in.readLine()).split(" ");
            String target = requestLine.length > 1 ? requestLine[1] : "";
            String status = "404 Not Found";
            String body = "";
            if (target.startsWith(AVAIL_PATH)) {
                String partner = URLDecoder.decode(target.substring(AVAIL_PATH.length()).split("\\?", 2)[0], StandardCharsets.UTF_8);
                status = "200 OK";
                body = "{\"surveysAvailable\": " + partners.contains(partner) + "}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            System.err.println("Survey stand-in: " + e);
        }
    }
}
