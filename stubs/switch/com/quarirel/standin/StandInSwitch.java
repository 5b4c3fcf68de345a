// Stand-in for a network switch, which is a device that isn't here: its HTTPS REST side on port 443 and
// its SSH command line on port 22 of a loopback address. State lives in memory; every answer is computed
// from what was sent. Settings (system properties): switch.ip (127.0.0.2), switch.user (admin),
// switch.password (switch), switch.passwordDueUser (operator: logs in with switch.password, answered 268),
// switch.keystore (the PKCS12 TLS key that the build makes, password "switch").
package com.quarirel.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves an HTTPS handler and an SSH shell on the configured address, and both share one hostname
 * field and one path-keyed map that is guarded by synchronizing on that map. Over HTTPS, GET
 * banner/pre_auth and POST login need no session. Login parses the multipart form and stores a
 * random session id; for paths outside /rest/v1/ it also issues an XSRF token, which later
 * requests must send back in X-XSRF-TOKEN. With a live session, a POST whose path contains dryrun
 * numbers the non-blank text lines, other POSTs and PUTs save the body under the resource path,
 * GET and DELETE read or remove that entry, and GET configs/running-config with a text/plain
 * Accept prints the hostname followed by every stored entry. The SSH shell reads lines until exit
 * or end of input, and it can change the hostname or print that same configuration text. start
 * must run before stop, because stop uses the servers that start creates.
 */
public class StandInSwitch {
    public static final String IP = System.getProperty("switch.ip", "127.0.0.2");
    public static final String USER = System.getProperty("switch.user", "admin");
    public static final String PASSWORD = System.getProperty("switch.password", "switch");
    public static final String PASSWORD_DUE_USER = System.getProperty("switch.passwordDueUser", "operator");
    private static final String KEYSTORE = System.getProperty("switch.keystore", "target/switch.p12");
    private static final String REST = "/rest/v1/";

    /** Session id to its XSRF token ("" for a REST session). */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> store = new TreeMap<>();
    private volatile String hostname = "switch";
    private HttpsServer https;
    private SshServer ssh;

    public static void main(String[] args) throws Exception {
        new StandInSwitch().start();
        System.out.println("Stand-in switch on " + IP + " (HTTPS 443, SSH 22); user " + USER);
    }

    public void start() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, "switch".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "switch".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(IP, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        https.start();

        ssh = SshServer.setUpDefaultServer();
        ssh.setHost(IP);
        ssh.setPort(22);
        ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        ssh.setPasswordAuthenticator((user, password, session) ->
                (USER.equals(user) || PASSWORD_DUE_USER.equals(user)) && PASSWORD.equals(password));
        ssh.setShellFactory(channel -> new Shell());
        ssh.start();
    }

    public void stop() throws IOException {
        https.stop(0);
        ssh.stop(true);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        boolean rest = path.startsWith(REST);
        String resource = rest ? path.substring(REST.length()) : path.substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if ("GET".equals(method) && "banner/pre_auth".equals(resource)) {
            send(exchange, 200, "text/plain", "Authorized use only. This is " + hostname + ".");
            return;
        }
        if ("POST".equals(method) && "login".equals(resource)) {
            login(exchange, body, !rest);
            return;
        }
        String session = liveSession(exchange);
        if (null == session) {
            send(exchange, 401, "application/json", "{\"message\": \"Login required\"}");
            return;
        }
        if ("POST".equals(method) && "logout".equals(resource)) {
            sessions.remove(session);
            send(exchange, 200, "application/json", "{}");
            return;
        }
        String accept = String.valueOf(exchange.getRequestHeaders().getFirst("Accept"));
        synchronized (store) {
            if ("GET".equals(method) && "configs/running-config".equals(resource) && accept.contains("text/plain")) {
                send(exchange, 200, "text/plain", runningConfig());
            } else if ("GET".equals(method)) {
                String stored = store.get(resource);
                send(exchange, null == stored ? 404 : 200, "application/json",
                        null == stored ? "{\"message\": \"Not found: " + resource + "\"}" : stored);
            } else if ("POST".equals(method) && resource.contains("dryrun")) {
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                if (!type.startsWith("text/plain")) {
                    send(exchange, 415, "application/json", "{\"message\": \"dryrun takes text/plain\"}");
                    return;
                }
                StringBuilder result = new StringBuilder();
                int number = 0;
                for (String line : body.split("\n")) {
                    if (!line.trim().isEmpty()) {
                        result.append("line ").append(++number).append(": ").append(line.trim()).append(" ... ok\n");
                    }
                }
                send(exchange, 200, "text/plain", result.append(number).append(" commands checked\n").toString());
            } else if ("POST".equals(method) || "PUT".equals(method)) {
                store.put(resource, body);
                send(exchange, "POST".equals(method) ? 201 : 200, "application/json", body);
            } else if ("DELETE".equals(method) && null != store.remove(resource)) {
                send(exchange, 204, null, null);
            } else {
                send(exchange, 404, "application/json", "{\"message\": \"Not found: " + resource + "\"}");
            }
        }
    }

    private void login(HttpExchange exchange, String body, boolean withXsrf) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        Map<String, String> form = new TreeMap<>();
        for (String part : body.split(boundary)) {
            int name = part.indexOf("name=\"");
            int value = part.indexOf("\r\n\r\n");
            if (name >= 0 && value > name) {
                form.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                        part.substring(value + 4).replaceAll("\r\n$", ""));
            }
        }
        String user = form.get("username");
        if (!PASSWORD.equals(form.get("password")) || !(USER.equals(user) || PASSWORD_DUE_USER.equals(user))) {
            send(exchange, 401, "application/json", "{\"message\": \"Invalid username or password\"}");
            return;
        }
        String id = UUID.randomUUID().toString();
        String xsrf = withXsrf ? UUID.randomUUID().toString() : "";
        sessions.put(id, xsrf);
        exchange.getResponseHeaders().add("Set-Cookie", "id=" + id + "; Path=/; HttpOnly");
        if (withXsrf) {
            exchange.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + xsrf + "; Path=/");
        }
        send(exchange, PASSWORD_DUE_USER.equals(user) ? 268 : 200, "application/json", "{}");
    }

    /** The session that the Cookie header names, if it is live and its XSRF token (if any) is sent back. */
    private String liveSession(HttpExchange exchange) {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        for (String pair : cookie.split(";")) {
            String[] nameValue = pair.trim().split("=", 2);
            if (2 == nameValue.length && "id".equals(nameValue[0]) && sessions.containsKey(nameValue[1])) {
                String xsrf = sessions.get(nameValue[1]);
                if (xsrf.isEmpty() || xsrf.equals(exchange.getRequestHeaders().getFirst("X-XSRF-TOKEN"))) {
                    return nameValue[1];
                }
            }
        }
        return null;
    }

    private String runningConfig() {
        StringBuilder config = new StringBuilder("; running configuration\nhostname \"" + hostname + "\"\n");
        synchronized (store) {
            for (Map.Entry<String, String> entry : store.entrySet()) {
                config.append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
            }
        }
        return config.append("end\n").toString();
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        if (null == body) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The command line, without a PTY: each line read gets the prompt and command back, then its output. */
    private class Shell implements Command, Runnable {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(this, "stand-in switch shell").start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String line;
                while (null != (line = reader.readLine()) && !"exit".equals(line.trim())) {
                    String command = line.trim();
                    String prompt = hostname + "# " + command + "\n";
                    String output;
                    if (command.startsWith("hostname ")) {
                        hostname = command.substring("hostname ".length()).trim();
                        output = "";
                    } else if ("show running-config".equals(command)) {
                        output = runningConfig();
                    } else if (command.isEmpty()) {
                        output = "";
                    } else {
                        output = "Invalid input: " + command + "\n";
                    }
                    out.write((prompt + output).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                exit.onExit(0);
            } catch (IOException e) {
                exit.onExit(1, e.getMessage());
            }
        }
    }
}
