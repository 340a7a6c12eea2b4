// Stands in for the licence server the settings licenseAuthUrl, licenseUpdateUrl and licenseEmailUrl
// name: it refuses every request (plain Java, com.sun.net.httpserver).
package com.zk.common.guard.license;

import com.sun.net.httpserver.HttpExchange;
import com.zk.common.net.http.LoopbackServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Refuses every request: status 403 and, as body, a licence (LicInfo as JSON) holding only the
 * error the server reports, code 2 with its message. LicenseFileBiz.postUpk and getLicenseUpdate
 * take the status as the server error "400"; the body, handed to postLicinfoRecept, is reported as
 * "LicenseError:2[...]"; getEmailValidateCode returns it as it is.
 */
public class LicenseServer extends LoopbackServer {

    /** The answer to every request. */
    static final String REFUSAL = "{\"errors\":[{\"code\":\"2\",\"message\":\"licence server refuses every request\"}]}";

    /**
     * Starts refusing on the loopback port (0: a free port).
     */
    public LicenseServer(int port) throws IOException {
        super(port);
        server.createContext("/", this::refuse);
        server.start();
    }

    /**
     * Argument: [port]; the port defaults to that of licenseAuthUrl in system.properties on the
     * class path (a JVM system property of that name wins).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : settingsPort("licenseAuthUrl");
        System.out.println("licence server stand-in (refuses every request) on 127.0.0.1:" + new LicenseServer(port).getPort());
    }

    private void refuse(HttpExchange exchange) throws IOException {
        byte[] ignored = new byte[4096];
        try (InputStream request = exchange.getRequestBody()) {
            while (request.read(ignored) >= 0) {
                // the request is read and ignored
            }
        }
        byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
