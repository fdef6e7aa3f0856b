/*
 * Stand-in for the app's account server, not the real service: SMS-code login, each user's OTP
 * secrets and web-login tickets, in memory, JDK only. The tests and the start command run it in
 * process; `java stubs/accountserver/AccountServer.java [port]` runs it alone on 127.0.0.1.
 * The SMS is not sent: the code is printed and kept readable through smsCode().
 */
package accountserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountServer {
    private static final Pattern SESSION = Pattern.compile("sessionid=([0-9a-f]+)");

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** mobile to its secrets, each {secret, issuer, name}. */
    private final Map<String, List<String[]>> secrets = new HashMap<>();
    /** ticket id to {site, state}. */
    private final Map<String, String[]> tickets = new HashMap<>();

    public AccountServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("account server stand-in on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** The last SMS code sent to this mobile and not yet used. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** The secrets stored for this mobile, each {secret, issuer, name}. */
    public synchronized List<String[]> secrets(String mobile) {
        return new ArrayList<>(secrets.getOrDefault(mobile, new ArrayList<>()));
    }

    /** waiting, approved or refused; null for an unknown ticket URL. */
    public synchronized String ticketState(String ticketUrl) {
        String[] ticket = tickets.get(ticketUrl.substring(ticketUrl.lastIndexOf('/') + 1));
        return ticket == null ? null : ticket[1];
    }

    /** GET verify/mobile/?mobile=&action=login */
    private synchronized void sendCode(Exchange exchange) {
        String mobile = params(exchange.query).getOrDefault("mobile", "");
        if (!mobile.matches("1[3-9]\\d{9}")) {
            reply(exchange, "{\"codetype\":3}");
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        reply(exchange, "{\"codetype\":0}");
    }

    /** POST user/login_v2 with username and verify_code: a session cookie when the code is right. */
    private synchronized void login(Exchange exchange) {
        Map<String, String> form = params(exchange.body);
        String mobile = form.getOrDefault("username", "");
        String code = smsCodes.get(mobile);
        if (code != null && code.equals(form.get("verify_code"))) {
            smsCodes.remove(mobile);
            String session = token();
            sessions.put(session, mobile);
            exchange.cookie = "sessionid=" + session + "; Path=/";
            reply(exchange, "{\"codetype\":0}");
        } else {
            reply(exchange, "{\"codetype\":1001}");
        }
    }

    /** POST api/fetch, type secret, add or delete, for the session's mobile. */
    private synchronized void fetch(Exchange exchange) {
        Map<String, String> form = params(exchange.body);
        String mobile = sessionMobile(exchange);
        if (mobile == null) {
            reply(exchange, "{\"codetype\":1011}");
            return;
        }
        List<String[]> list = secrets.computeIfAbsent(mobile, m -> new ArrayList<>());
        String secret = form.getOrDefault("secret", "");
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i)[0].equals(secret)) {
                index = i;
            }
        }
        switch (form.getOrDefault("type", "")) {
            case "secret":
                if (list.isEmpty()) {
                    reply(exchange, "{\"codetype\":10079}");
                    return;
                }
                StringBuilder json = new StringBuilder("{\"secret_list\":[");
                for (String[] entry : list) {
                    json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                            .append("{\"secret\":").append(quote(entry[0]))
                            .append(",\"issuer\":").append(quote(entry[1]))
                            .append(",\"name\":").append(quote(entry[2])).append('}');
                }
                reply(exchange, json.append("]}").toString());
                return;
            case "add":
                if (index >= 0) {
                    reply(exchange, "{\"codetype\":10081}");
                    return;
                }
                list.add(new String[]{secret, form.getOrDefault("issuer", ""), form.getOrDefault("username", "")});
                reply(exchange, "{\"codetype\":10082}");
                return;
            case "delete":
                if (index < 0) {
                    reply(exchange, "{\"codetype\":10080}");
                    return;
                }
                list.remove(index);
                reply(exchange, "{\"codetype\":10078}");
                return;
            default:
                reply(exchange, "{\"codetype\":10077}");
        }
    }

    /**
     * GET login/?next=/ (a browser asking to log in, site= naming it) answers the URL of a new
     * ticket, which the browser shows as a QR code. GET of that URL with a session names the
     * site in "target"; POST with action=0 approves it and action=1 refuses it.
     */
    private synchronized void webLogin(Exchange exchange) {
        String path = exchange.path;
        if (path.equals("/login/")) {
            Map<String, String> query = params(exchange.query);
            String id = token();
            String host = exchange.headers.get("host");
            tickets.put(id, new String[]{query.getOrDefault("site", host), "waiting"});
            reply(exchange, url() + "/login/ticket/" + id);
            return;
        }
        String[] ticket = tickets.get(path.substring(path.lastIndexOf('/') + 1));
        if (ticket == null || sessionMobile(exchange) == null) {
            reply(exchange, ticket == null ? "{\"codetype\":10077}" : "{\"codetype\":1011}");
        } else if (exchange.method.equals("GET")) {
            reply(exchange, "{\"target\":" + quote(ticket[0]) + "}");
        } else if ("0".equals(params(exchange.body).get("action"))) {
            ticket[1] = "approved";
            reply(exchange, "{\"msg\":\"授权成功\"}");
        } else {
            ticket[1] = "refused";
            reply(exchange, "{\"msg\":\"用户拒绝授权\"}");
        }
    }

    private String sessionMobile(Exchange exchange) {
        String cookie = exchange.headers.get("cookie");
        Matcher matcher = SESSION.matcher(cookie == null ? "" : cookie);
        return matcher.find() ? sessions.get(matcher.group(1)) : null;
    }

    private String token() {
        return String.format("%016x", random.nextLong());
    }

    private static Map<String, String> params(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(Exchange exchange, String body) {
        exchange.reply = body;
    }

    /** Reads one HTTP/1.1 request, hands it to its handler by path and writes the reply. */
    private void serve(Socket client) {
        try (Socket open = client; InputStream in = new BufferedInputStream(open.getInputStream());
             OutputStream out = open.getOutputStream()) {
            Exchange exchange = new Exchange();
            String[] request = line(in).split(" ");
            exchange.method = request[0];
            URI uri = URI.create(request[1]);
            exchange.path = uri.getRawPath();
            exchange.query = uri.getRawQuery();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                exchange.headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(exchange.headers.getOrDefault("content-length", "0")));
            exchange.body = new String(body, StandardCharsets.UTF_8);
            if (exchange.path.startsWith("/verify/mobile/")) {
                sendCode(exchange);
            } else if (exchange.path.equals("/user/login_v2")) {
                login(exchange);
            } else if (exchange.path.equals("/api/fetch")) {
                fetch(exchange);
            } else if (exchange.path.startsWith("/login/")) {
                webLogin(exchange);
            }
            byte[] reply = exchange.reply == null ? new byte[0] : exchange.reply.getBytes(StandardCharsets.UTF_8);
            String head = (exchange.reply == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                    + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + reply.length
                    + (exchange.cookie == null ? "" : "\r\nSet-Cookie: " + exchange.cookie)
                    + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.UTF_8));
            out.write(reply);
        } catch (IOException | RuntimeException e) {
            System.err.println("account server stand-in: " + e);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static class Exchange {
        String method;
        String path;
        String query;
        String body;
        final Map<String, String> headers = new HashMap<>();
        String cookie;
        String reply;
    }
}
