// Stands in for the CAS single sign-on server the setting auth.cas.serverUrlPrefix names (plain Java,
// com.sun.net.httpserver): it issues service tickets and validates them (CAS 2.0).
package com.zk.common.cas;

import com.sun.net.httpserver.HttpExchange;
import com.zk.common.net.http.LoopbackServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Under /cas: login (GET or POST, fields service and username) issues a service ticket for the
 * name and redirects to the service with ?ticket=...; without a name it shows a form asking for
 * one (there is no user store: the name signs in as it is). serviceValidate (ticket, service)
 * answers the CAS 2.0 success with the name for a ticket it issued for that service, once; any
 * other ticket gets the CAS 2.0 failure INVALID_TICKET.
 */
public class CasServer extends LoopbackServer {

    private static final String PREFIX = "/cas";

    /** Issued, not yet validated tickets: ticket to {name, service}. */
    private final Map<String, String[]> tickets = new ConcurrentHashMap<String, String[]>();

    /**
     * Starts on the loopback port (0: a free port).
     */
    public CasServer(int port) throws IOException {
        super(port);
        server.createContext(PREFIX + "/login", this::login);
        server.createContext(PREFIX + "/serviceValidate", this::serviceValidate);
        server.start();
    }

    /**
     * Argument: [port]; the port defaults to that of auth.cas.serverUrlPrefix in system.properties
     * on the class path (a JVM system property of that name wins).
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : settingsPort("auth.cas.serverUrlPrefix");
        System.out.println("CAS server stand-in on http://127.0.0.1:" + new CasServer(port).getPort() + PREFIX);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> fields = fields(exchange);
        String service = fields.get("service");
        String name = fields.get("username");
        if (service == null || service.trim().isEmpty()) {
            answer(exchange, 400, "text/plain", "service missing");
        } else if (name == null || name.trim().isEmpty()) {
            answer(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"" + PREFIX + "/login\">"
                    + "<input type=\"hidden\" name=\"service\" value=\"" + xml(service) + "\"/>"
                    + "Name: <input name=\"username\"/> <input type=\"submit\" value=\"Sign in\"/></form></body></html>");
        } else {
            String ticket = "ST-" + UUID.randomUUID();
            tickets.put(ticket, new String[] { name.trim(), service });
            exchange.getResponseHeaders().set("Location",
                    service + (service.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(ticket, "UTF-8"));
            answer(exchange, 302, "text/plain", "");
        }
    }

    private void serviceValidate(HttpExchange exchange) throws IOException {
        Map<String, String> fields = fields(exchange);
        String ticket = fields.get("ticket");
        String[] issued = ticket == null ? null : tickets.remove(ticket);
        String result;
        if (issued != null && issued[1].equals(fields.get("service"))) {
            result = "<cas:authenticationSuccess><cas:user>" + xml(issued[0]) + "</cas:user></cas:authenticationSuccess>";
        } else {
            result = "<cas:authenticationFailure code=\"INVALID_TICKET\">ticket " + xml(String.valueOf(ticket))
                    + " not recognized</cas:authenticationFailure>";
        }
        answer(exchange, 200, "text/xml", "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + result
                + "</cas:serviceResponse>");
    }

    /** Fields of the query and of a form body. */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), fields);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = exchange.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0;) {
                body.write(buffer, 0, n);
            }
        }
        parse(new String(body.toByteArray(), StandardCharsets.UTF_8), fields);
        return fields;
    }

    private static void parse(String form, Map<String, String> fields) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
