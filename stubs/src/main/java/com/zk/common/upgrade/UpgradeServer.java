// Stands in for the online upgrade server the setting system.upgradeURL names: a small HTTP server
// serving an upgrade package from a folder (plain Java, com.sun.net.httpserver).
package com.zk.common.upgrade;

import com.sun.net.httpserver.HttpExchange;
import com.zk.common.net.http.LoopbackServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Serves the upgrade package described by upgrade.properties in its folder:
 * <pre>
 * war=&lt;file name of the package in the folder&gt;
 * detail=&lt;text for the user (no ; or #)&gt;
 * version.&lt;module&gt;=&lt;version of that module in the package&gt;, e.g. version.base=1.1.0
 * </pre>
 * The package file may appear after the description (the real server builds it on request).
 * Answers, by the last path segment (form fields from the query or a form body):
 * upgradeOnlineAction!checkVersionUpdate.do compares the posted module versions with the package's
 * ("no version" or &lt;module&gt;:&lt;version&gt;;...#&lt;warpath&gt;#&lt;detail&gt;#&lt;size&gt;, the modules whose
 * package version is newer); isExistWarFile.do answers "false" until the package file named by
 * filename or path is there, then x;&lt;size&gt;;&lt;detail&gt;;&lt;warpath&gt;; downloadUpgradeWar.do sends
 * the package from byte startPos; downloadFinish.do appends the path to downloads.log.
 * warpath is the package's path on this server.
 */
public class UpgradeServer extends LoopbackServer {
    private static final String ACTION = "upgradeOnlineAction!";

    private final File folder;

    /**
     * Starts serving the folder on the loopback port (0: a free port).
     */
    public UpgradeServer(int port, File folder) throws IOException {
        super(port);
        this.folder = folder.getAbsoluteFile();
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Arguments: [port] [folder]; the port defaults to that of system.upgradeURL in
     * system.properties on the class path, the folder to data/upgrade.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : settingsPort("system.upgradeURL");
        File folder = new File(args.length > 1 ? args[1] : "data/upgrade");
        UpgradeServer upgradeServer = new UpgradeServer(port, folder);
        System.out.println("upgrade server on 127.0.0.1:" + upgradeServer.getPort() + " serving " + folder);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String action = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = params(exchange);
            Properties pack = packageDescription();
            File war = new File(folder, pack.getProperty("war", ""));
            String warpath = war.getPath().replace('\\', '/');
            if ((ACTION + "checkVersionUpdate.do").equals(action)) {
                answer(exchange, 200, checkVersion(params, pack, warpath, war));
            } else if ((ACTION + "isExistWarFile.do").equals(action)) {
                String name = params.containsKey("filename") ? params.get("filename") : params.get("path");
                answer(exchange, 200, isPackage(name, war) ? "x;" + war.length() + ";"
                        + pack.getProperty("detail", "") + ";" + warpath : "false");
            } else if ((ACTION + "downloadUpgradeWar.do").equals(action)) {
                download(exchange, params, war);
            } else if ((ACTION + "downloadFinish.do").equals(action)) {
                try (Writer log = new OutputStreamWriter(
                        new FileOutputStream(new File(folder, "downloads.log"), true), StandardCharsets.UTF_8)) {
                    log.write(new Date() + " " + params.get("path") + "\n");
                }
                answer(exchange, 200, "ok");
            } else {
                answer(exchange, 404, "not found");
            }
        } catch (RuntimeException | IOException e) {
            answer(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static String checkVersion(Map<String, String> params, Properties pack, String warpath, File war) {
        StringBuilder newer = new StringBuilder();
        for (String key : pack.stringPropertyNames()) {
            if (key.startsWith("version.")) {
                String module = key.substring("version.".length());
                String local = params.get(module);
                if (local != null && compare(pack.getProperty(key), local) > 0) {
                    newer.append(newer.length() == 0 ? "" : ";").append(module).append(':')
                            .append(pack.getProperty(key));
                }
            }
        }
        if (newer.length() == 0) {
            return "no version";
        }
        return newer + "#" + warpath + "#" + pack.getProperty("detail", "") + "#" + (war.isFile() ? war.length() : 0);
    }

    /** Compares dotted versions number by number (a part that is not a number counts as 0). */
    private static int compare(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        try {
            return i < parts.length ? Long.parseLong(parts[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether name (a path or a file name) names the package and the package file is there. */
    private static boolean isPackage(String name, File war) {
        if (name == null) {
            return false;
        }
        String fileName = name.replace('\\', '/').substring(name.replace('\\', '/').lastIndexOf('/') + 1);
        return fileName.equals(war.getName()) && war.isFile();
    }

    private static void download(HttpExchange exchange, Map<String, String> params, File war) throws IOException {
        long startPos = params.get("startPos") == null ? 0 : Long.parseLong(params.get("startPos"));
        if (!isPackage(params.get("path"), war)) {
            answer(exchange, 404, "no such package");
            return;
        }
        if (startPos < 0 || startPos > war.length()) {
            answer(exchange, 416, "startPos beyond the package");
            return;
        }
        long remaining = war.length() - startPos;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, remaining == 0 ? -1 : remaining);
        try (RandomAccessFile file = new RandomAccessFile(war, "r"); OutputStream out = exchange.getResponseBody()) {
            file.seek(startPos);
            byte[] buffer = new byte[8192];
            for (int n; (n = file.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        }
    }

    private Properties packageDescription() throws IOException {
        Properties pack = new Properties();
        File file = new File(folder, "upgrade.properties");
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                pack.load(reader);
            }
        }
        return pack;
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        addFields(params, exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        InputStream in = exchange.getRequestBody();
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        addFields(params, new String(body.toByteArray(), StandardCharsets.UTF_8));
        return params;
    }

    private static void addFields(Map<String, String> params, String form) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String field : form.split("&")) {
            int eq = field.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? field : field.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
