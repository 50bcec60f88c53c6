// Stand-in for the app's backend server, which can't be had here: a small working replacement
// that answers the 18 calls of UserSvcApi from state of its own, kept in memory (accounts,
// pending requests, pairs). It prints the GCM pushes and restore mails the real server would
// hand on. Start it with: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer -Dexec.args=PORT
package backend;

import cat.christian.gcmremotealarm.retrofit.User;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    private static class Request {
        final long id;
        final String sender, recipient;

        Request(long id, String sender, String recipient) {
            this.id = id;
            this.sender = sender;
            this.recipient = recipient;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final List<String[]> pairs = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long nextUserId = 1, nextRequestId = 1;

    public static HttpServer start(int port) throws IOException {
        BackendServer backend = new BackendServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/", backend::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("Backend replacement at http://127.0.0.1:" + port + "/app/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().substring("/app/".length())
                .replaceFirst("^/+", "").split("/", -1);
        for (int i = 1; i < path.length; i++) {
            // Retrofit encodes each path value, which the app has often encoded already; the
            // alarm's message stays encoded once, as GcmIntentService decodes it.
            path[i] = decode(path[i]);
            if (!(path[0].equals("alarm") && i == 5)) {
                path[i] = decode(path[i]);
            }
        }
        User body = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                    User.class);
        }
        Object answer;
        try {
            answer = answer(path, body);
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            answer = null;
        }
        byte[] out = (answer == null ? "" : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String[] path, User body) {
        switch (path[0]) {
            case "add": {
                if (users.containsKey(body.getUsername())) {
                    return 400;
                }
                User user = new User(body.getUsername(), body.getPassword(), body.getMailaddress(),
                        nextUserId++, false, false, body.getRegid());
                users.put(user.getUsername(), user);
                return 201;
            }
            case "login": {
                User user = users.get(body.getUsername());
                if (user == null) {
                    return List.of(-1L);
                }
                if (!user.getPassword().equals(body.getPassword())) {
                    return List.of(-2L);
                }
                if (user.getIsonline() && user.getRegid() != null && !user.getRegid().equals(body.getRegid())) {
                    push(user.getRegid(), Map.of("que_es", "loggedoff"));
                }
                user.setIsonline(true);
                user.setRegid(body.getRegid());
                List<Long> ids = new ArrayList<>();
                for (String name : paired(user.getUsername())) {
                    ids.add(users.get(name).getId());
                }
                return ids;
            }
            case "setRegId": {
                User user = users.get(body.getUsername());
                if (user == null) {
                    return -1;
                }
                user.setRegid(body.getRegid());
                return 0;
            }
            case "logoutUser": {
                User user = users.get(body.getUsername());
                if (user == null) {
                    return List.of(-2L);
                }
                if (!user.getPassword().equals(body.getPassword())) {
                    return List.of(-1L);
                }
                user.setIsonline(false);
                return List.of(0L);
            }
            case "deleteAccount": {
                User user = users.get(body.getUsername());
                if (user == null) {
                    return -1;
                }
                if (!user.getPassword().equals(body.getPassword())) {
                    return -2;
                }
                String name = user.getUsername();
                users.remove(name);
                pairs.removeIf(p -> p[0].equals(name) || p[1].equals(name));
                requests.removeIf(r -> r.sender.equals(name) || r.recipient.equals(name));
                return 0;
            }
            case "paired":
                return paired(body.getUsername());
            case "pairsonline": {
                List<String> online = new ArrayList<>();
                for (String name : paired(body.getUsername())) {
                    online.add(users.get(name).getIsonline() ? "Online" : "Offline");
                }
                return online;
            }
            case "pending": {
                List<String> pending = new ArrayList<>();
                for (Request r : requests) {
                    if (r.sender.equals(body.getUsername()) || r.recipient.equals(body.getUsername())) {
                        pending.add(r.sender);
                        pending.add(r.recipient);
                    }
                }
                return pending;
            }
            case "pendingIdSender":
            case "pendingIdRecipient": {
                boolean sent = path[0].equals("pendingIdSender");
                List<Long> ids = new ArrayList<>();
                for (Request r : requests) {
                    if ((sent ? r.sender : r.recipient).equals(body.getUsername())) {
                        ids.add(r.id);
                    }
                }
                return ids;
            }
            case "request": {
                String sender = path[1], recipient = path[2];
                User to = users.get(recipient);
                if (to == null || sender.equals(recipient)) {
                    return -1;
                }
                for (Request r : requests) {
                    if (r.sender.equals(sender) && r.recipient.equals(recipient)) {
                        return 1;
                    }
                }
                if (paired(sender).contains(recipient)) {
                    return 2;
                }
                for (Request r : requests) {
                    if (r.sender.equals(recipient) && r.recipient.equals(sender)) {
                        return 3;
                    }
                }
                requests.add(new Request(nextRequestId++, sender, recipient));
                push(to.getRegid(), Map.of("que_es", "news"));
                return 0;
            }
            case "accept":
            case "reject": {
                long id = Long.parseLong(path[1]);
                for (Iterator<Request> it = requests.iterator(); it.hasNext(); ) {
                    Request r = it.next();
                    if (r.id == id) {
                        it.remove();
                        if (path[0].equals("accept")) {
                            pairs.add(new String[] {r.sender, r.recipient});
                        }
                        return true;
                    }
                }
                return false;
            }
            case "restore": {
                User user = users.get(path[1]);
                if (user == null || user.getMailaddress() == null || user.getMailaddress().isEmpty()) {
                    return 0;
                }
                StringBuilder password = new StringBuilder();
                for (int i = 0; i < 8; i++) {
                    password.append((char) ('a' + random.nextInt(26)));
                }
                user.setPass(hash(password.toString()));
                user.setRestorerequired(true);
                System.out.println("MAIL to " + user.getMailaddress() + ": the new password of "
                        + user.getUsername() + " is " + password);
                return 1;
            }
            case "change": {
                User user = users.get(body.getUsername());
                if (user == null || !(user.getRestorerequired() || user.getPassword().equals(body.getPassword()))) {
                    return -1;
                }
                user.setPass(path[1]);
                user.setRestorerequired(false);
                return 0;
            }
            case "unpair": {
                User user = users.get(path[1]);
                if (user == null || !user.getPassword().equals(path[3])) {
                    return -2;
                }
                return pairs.removeIf(p -> (p[0].equals(path[1]) && p[1].equals(path[2]))
                        || (p[0].equals(path[2]) && p[1].equals(path[1]))) ? 1 : -1;
            }
            case "alarm": {
                User sender = users.get(path[1]);
                if (sender == null || !sender.getPassword().equals(path[2])) {
                    return -2;
                }
                User recipient = users.get(path[3]);
                if (!paired(path[1]).contains(path[3]) || recipient.getRegid() == null) {
                    return -1;
                }
                Map<String, String> data = new LinkedHashMap<>();
                data.put("que_es", "alarma");
                data.put("remitente", path[1]);
                data.put("type", path[4]);
                data.put("message", path[5]);
                push(recipient.getRegid(), data);
                return 1;
            }
            case "search": {
                List<String> found = new ArrayList<>();
                for (String name : users.keySet()) {
                    if (name.contains(path[1])) {
                        found.add(name);
                    }
                }
                return found;
            }
            default:
                return null;
        }
    }

    private List<String> paired(String username) {
        List<String> names = new ArrayList<>();
        for (String[] p : pairs) {
            if (p[0].equals(username)) {
                names.add(p[1]);
            } else if (p[1].equals(username)) {
                names.add(p[0]);
            }
        }
        return names;
    }

    private void push(String regid, Map<String, String> data) {
        System.out.println("PUSH to " + regid + ": " + gson.toJson(data));
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    // The app's computeSHAHash: Base64 (flags 0, so a closing newline) of the SHA-1 of the password.
    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.US_ASCII));
            return Base64.getEncoder().encodeToString(digest) + "\n";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
