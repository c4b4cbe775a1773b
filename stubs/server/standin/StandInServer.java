/*
 * Stand-in for the IPTV server that EZTVCommunicator and TokenManager talk to (its new API), JDK
 * only: an HTTPS server on 127.0.0.1 answering from a JSON data file (stubs/server/data.json; the
 * text "{server}" in it becomes the stand-in's own host:port). It checks logins against the data's
 * users, issues tokens with their expiry, wants a valid Bearer token on every other call (401
 * otherwise), pages lists by offset/limit and applies filter=key::value|... . It keeps the client
 * reports it is sent. It stands in for the licence server too, so it licenses nothing: the licence
 * answer has no features and system info reports every module (aCModule too) unlicensed.
 * TLS ends at its port, whose key is read from the javax.net.ssl.keyStore / keyStorePassword
 * properties (the store is made at build time by tools/standin-cert.sh); each request is relayed to
 * a plain com.sun.net.httpserver server inside, where createContext adds further pages; it also
 * serves the Okta sign-in stand-in (OktaSignInHandler) and the sample media under /media/.
 * It answers the old API too (GET /eztv/admin/geteztvdata.ashx?data=channels|files for one of the
 * data's users), from the same channels, files and groups. It does not check the old API's password,
 * which the client scrambles with a key that the code hides, and sends channel keys unscrambled.
 * With "oldServer": true in the data it is an old server: it closes every new-API request unanswered.
 * Run: java standin.StandInServer <port> <data file>.
 */
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String API = "/EZTVWebAPI/api/v1/eztv";
    private static final String OLD_API = "GET /eztv/admin/geteztvdata.ashx";
    /** The old API's channel types, by the data's (web pages are left out: the client asks for video). */
    private static final Map<String, String> OLD_TYPES = Map.of("IPV4", "udp", "IPV6", "udp", "RTP", "rtsp", "Mobile", "rtsp", "URLV", "url");
    private static final Map<String, Integer> OLD_ENC_TYPES = Map.of("bit128", 16, "bit128stb", 20, "bit256", 32, "bit256stb", 36);
    private static final Pattern GROUPS = Pattern.compile("GET " + API + "/contentgroups(?:/(\\d+))?(/detailed)?");
    private static final Pattern GROUP_ITEMS = Pattern.compile("GET " + API + "/contentgroups/(\\d+)/(channels|files)");
    private static final Pattern CHANNEL_RECORDINGS = Pattern.compile("GET " + API + "/channels/(\\d+)/recordings");
    private static final Pattern SEGMENTS = Pattern.compile("GET " + API + "/recordings/(\\d+)/recordingssegments");

    private final ServerSocket front;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private Map<String, Object> data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    private static final class Session {
        final Map<String, Object> user;
        final long expirationUTC;

        Session(Map<String, Object> user, long expirationUTC) {
            this.user = user;
            this.expirationUTC = expirationUTC;
        }
    }

    /** An answer other than 200: its status, and the message of the {"message","id"} body. */
    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Stand-in server listening on https://127.0.0.1:" + standIn.getPort());
    }

    /** Starts the stand-in on 127.0.0.1 at port (0: any free port) with the given data file. */
    @SuppressWarnings("unchecked")
    public static StandInServer start(int port, Path dataFile) throws IOException {
        StandInServer standIn = new StandInServer(port);
        String text = new String(Files.readAllBytes(dataFile), UTF_8);
        standIn.data = (Map<String, Object>) Json.parse(text.replace("{server}", "127.0.0.1:" + standIn.getPort()));
        standIn.createContext(OktaSignInHandler.PATH, new OktaSignInHandler(standIn::loginAnswer));
        standIn.createContext("/media/", standIn::media);
        standIn.server.start();
        return standIn;
    }

    private StandInServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        front = sslContext().getServerSocketFactory().createServerSocket(port, 50, loopback);
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        executor.execute(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    executor.execute(() -> relay(client));
                } catch (IOException closed) {
                    // stop() closed the socket
                }
            }
        });
    }

    /**
     * Passes one request of a TLS connection to the plain HTTP server inside, which would refuse
     * the raw '|' that the client leaves in its filter: the request line gets it escaped, and
     * "Connection: close" so that each connection carries one request.
     */
    private void relay(Socket client) {
        try (Socket inner = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort()); Socket c = client) {
            InputStream in = client.getInputStream();
            StringBuilder line = new StringBuilder();
            for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) line.append((char) b);
            OutputStream toInner = inner.getOutputStream();
            toInner.write((line.toString().trim().replace("|", "%7C") + "\r\nConnection: close\r\n").getBytes(ISO_8859_1));
            executor.execute(() -> copy(in, toInner));
            copy(inner.getInputStream(), client.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        try {
            in.transferTo(out);
            out.flush();
        } catch (IOException e) {
            // either side closed
        }
    }

    private static SSLContext sslContext() throws IOException {
        String store = System.getProperty("javax.net.ssl.keyStore");
        if (store == null) throw new IOException("javax.net.ssl.keyStore is not set (see tools/standin-cert.sh)");
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(store)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use the key store " + store, e);
        }
    }

    public int getPort() {
        return front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignore) {
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** Lets other stand-ins (e.g. the sign-in page) serve their own paths on this server. */
    public void createContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The client reports (JSON bodies of POST /eztv/api/clientreports) received so far. */
    public List<String> getReports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /**
     * Issues a token for a known user without a password check and returns the login JSON exactly
     * as POST .../eztv/login answers; null for an unknown user.
     */
    public String loginAnswer(String userName) {
        Map<String, Object> user = user(userName);
        return user == null ? null : Json.write(login(user));
    }

    /** The sample media that the data's URLs name (/media/<file>, from the class path). */
    private void media(HttpExchange exchange) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(exchange.getRequestURI().getPath())) {
            byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
            exchange.sendResponseHeaders(in == null ? 404 : 200, in == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        if (Boolean.TRUE.equals(data.get("oldServer")) && !route.equals(OLD_API)) {
            exchange.close(); // an old server's new API: the connection closes without an answer
            return;
        }
        int status = 200;
        Object answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            answer = answer(route, query(exchange.getRequestURI().getRawQuery()), body,
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (Failure failure) {
            status = failure.status;
            answer = message(failure.status, failure.getMessage());
        } catch (RuntimeException e) {
            status = 400;
            answer = Collections.singletonMap("message", "Bad request: " + e.getMessage());
        }
        byte[] bytes = Json.write(answer).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @SuppressWarnings("unchecked")
    private Object answer(String route, Map<String, String> query, String body, String authorization) throws Failure {
        if (route.equals(OLD_API)) return oldApi(query);
        if (route.equals("POST " + API + "/login")) {
            Map<String, Object> credentials = (Map<String, Object>) Json.parse(body);
            Map<String, Object> user = user((String) credentials.get("username"));
            if (user == null || !Objects.equals(user.get("password"), credentials.get("password"))) {
                throw new Failure(401, "Invalid user name or password.");
            }
            return login(user);
        }
        Session session = authorization == null ? null : sessions.get(authorization.replaceFirst("^Bearer ", ""));
        if (session == null || System.currentTimeMillis() >= session.expirationUTC) {
            throw new Failure(401, "Authorization has been denied for this request.");
        }
        Matcher m;
        switch (route) {
            case "POST " + API + "/renew":
                return login(session.user);
            case "GET " + API + "/system/info":
                return systemInfo();
            case "GET " + API + "/license":
                return Collections.singletonMap("features", new ArrayList<>()); // the licence server refuses
            case "GET /eztv/api/config":
                return page(list("config"), query);
            case "GET /eztv/api/dsssettings":
            case "GET /DSS/api/v1/eztv/dss/settings":
                return data.get("dssSettings");
            case "POST /eztv/api/clientreports":
                reports.add(body);
                return new HashMap<>();
            case "GET " + API + "/recordings":
                return page(list("recordings"), query);
            default:
        }
        if ((m = GROUPS.matcher(route)).matches()) {
            return page(groups(m.group(1), m.group(2) != null), query);
        }
        if ((m = GROUP_ITEMS.matcher(route)).matches()) {
            Map<String, Object> group = find(list("contentGroups"), "id", m.group(1));
            if (group == null) throw new Failure(404, "Content group not found.");
            List<Map<String, Object>> items = linked(list(m.group(2)), (String) group.get("name"));
            return page(m.group(2).equals("channels") ? withRecordingFlag(items) : items, query);
        }
        if ((m = CHANNEL_RECORDINGS.matcher(route)).matches()) {
            return page(where(list("recordings"), "channelId", m.group(1)), query);
        }
        if ((m = SEGMENTS.matcher(route)).matches()) {
            return page(where(list("segments"), "recordingId", m.group(1)), query);
        }
        throw new Failure(404, "No such resource: " + route);
    }

    private static Map<String, Object> message(int id, String text) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("message", text);
        message.put("id", id);
        return message;
    }

    /** The old API's answer: the data's channels or files in the old form, or a message for an unknown user. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> oldApi(Map<String, String> query) {
        List<Object> result = new ArrayList<>();
        List<Object> messages = new ArrayList<>();
        if (user(query.get("username")) == null) {
            messages.add(message(401, "Unknown user name."));
        } else if ("channels".equals(query.get("data"))) {
            for (Map<String, Object> channel : list("channels")) {
                String url = url(channel);
                String type = url.startsWith("rtp:") ? "rtp" : OLD_TYPES.get(channel.get("type"));
                if (type == null) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                for (String key : new String[] {"id", "number", "name", "description", "port"}) item.put(key, channel.get(key));
                item.put("type", type);
                item.put("ip", url);
                item.put("url", url);
                item.put("encType", OLD_ENC_TYPES.getOrDefault(channel.get("encryptionType"), 0));
                item.put("encKey", channel.get("encryptionKey"));
                item.put("categories", categories(channel));
                result.add(item);
            }
        } else if ("files".equals(query.get("data"))) {
            for (Map<String, Object> file : list("files")) {
                Map<String, Object> metadata = (Map<String, Object>) file.get("metadata");
                Map<String, Object> item = new LinkedHashMap<>();
                for (String key : new String[] {"name", "description", "duration"}) item.put(key, metadata.get(key));
                item.put("id", file.get("id"));
                item.put("assetUrl", metadata.get("url"));
                item.put("createDate", metadata.get("creationTime"));
                item.put("categories", categories(file));
                result.add(item);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("serverVersion", data.get("version"));
        answer.put("messages", messages);
        answer.put("result", result);
        return answer;
    }

    /** The old form's categories: [{"category": name}] of the groups that the item is linked to. */
    private static List<Object> categories(Map<String, Object> item) {
        List<Object> categories = new ArrayList<>();
        for (String name : groupNames(item)) categories.add(Collections.singletonMap("category", name));
        return categories;
    }

    /** Where a channel plays: its address, or a mobile channel's RTSP URL. */
    private static String url(Map<String, Object> channel) {
        return "Mobile".equals(channel.get("type")) ? String.valueOf(channel.get("rtspUrl")) : String.valueOf(channel.get("iPAddress"));
    }

    private Map<String, Object> login(Map<String, Object> user) {
        long seconds = ((Number) data.get("tokenSeconds")).longValue();
        long expirationUTC = System.currentTimeMillis() + seconds * 1000;
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user, expirationUTC));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("token", token);
        answer.put("userID", user.get("id"));
        answer.put("userName", user.get("userName"));
        answer.put("expirationUTC", expirationUTC);
        answer.put("secondsToExpire", seconds);
        List<Object> roles = new ArrayList<>();
        for (Object role : (List<?>) user.get("roles")) roles.add(Collections.singletonMap("name", role));
        answer.put("roles", roles);
        return answer;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> systemInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("eztv", Collections.singletonMap("version", data.get("version")));
        for (Map.Entry<String, Object> module : ((Map<String, Object>) data.get("modules")).entrySet()) {
            Map<String, Object> entry = new LinkedHashMap<>((Map<String, Object>) module.getValue());
            entry.put("isLicensed", false); // the licence server refuses
            info.put(module.getKey(), entry);
        }
        return info;
    }

    /** Content groups (all, or the one with id) with their counts computed from the data. */
    private List<Map<String, Object>> groups(String id, boolean detailed) {
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map<String, Object> group : list("contentGroups")) {
            if (id != null && !id.equals(String.valueOf(group.get("id")))) continue;
            String name = (String) group.get("name");
            List<Map<String, Object>> channels = linked(list("channels"), name);
            List<Map<String, Object>> recordings = new ArrayList<>();
            for (Map<String, Object> channel : channels) recordings.addAll(where(list("recordings"), "channelId", String.valueOf(channel.get("id"))));
            Map<String, Object> item = new LinkedHashMap<>(group);
            item.put("channelsCount", channels.size());
            item.put("vodFilesCount", linked(list("files"), name).size());
            item.put("recordingsCount", recordings.size());
            if (detailed) {
                for (String key : new String[] {"uDPChannelsCount", "rTPChannelsCount", "rTSPChannelsCount", "mobileChannelsCount",
                        "uRLVideoChannelsCount", "uRLWebChannelsCount", "otherChannelsCount", "httpsChannelsCount", "multicastChannelsCount"}) {
                    item.put(key, 0);
                }
                for (Map<String, Object> channel : channels) {
                    String address = String.valueOf(channel.get("iPAddress"));
                    count(item, typeCountKey(String.valueOf(channel.get("type")), address));
                    if (url(channel).startsWith("https")) count(item, "httpsChannelsCount");
                    if (address.matches("2(2[4-9]|3\\d)\\..*")) count(item, "multicastChannelsCount");
                }
            }
            groups.add(item);
        }
        return groups;
    }

    /** Channels with hasRecording set from the recordings of each. */
    private List<Map<String, Object>> withRecordingFlag(List<Map<String, Object>> channels) {
        List<Map<String, Object>> flagged = new ArrayList<>();
        for (Map<String, Object> channel : channels) {
            Map<String, Object> item = new LinkedHashMap<>(channel);
            item.put("hasRecording", !where(list("recordings"), "channelId", String.valueOf(channel.get("id"))).isEmpty());
            flagged.add(item);
        }
        return flagged;
    }

    private static String typeCountKey(String type, String address) {
        switch (type) {
            case "IPV4":
            case "IPV6": return "uDPChannelsCount";
            case "RTP": return address.startsWith("rtp") ? "rTPChannelsCount" : "rTSPChannelsCount";
            case "Mobile": return "mobileChannelsCount";
            case "URLV": return "uRLVideoChannelsCount";
            case "URLW": return "uRLWebChannelsCount";
            default: return "otherChannelsCount";
        }
    }

    private static void count(Map<String, Object> item, String key) {
        item.put(key, (Integer) item.get(key) + 1);
    }

    /** Filters by filter=key::value|... (each pair must match), then pages by offset and limit. */
    private static Map<String, Object> page(List<Map<String, Object>> items, Map<String, String> query) {
        List<Map<String, Object>> kept = items;
        String filter = query.get("filter");
        if (filter != null && !filter.isEmpty()) {
            for (String pair : filter.split("\\|")) {
                String[] keyValue = pair.split("::", 2);
                kept = where(kept, keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        int offset = Math.min(Integer.parseInt(query.getOrDefault("offset", "0")), kept.size());
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(kept.size())));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("items", new ArrayList<>(kept.subList(offset, Math.min(kept.size(), offset + limit))));
        answer.put("totalCount", kept.size());
        return answer;
    }

    private static List<Map<String, Object>> where(List<Map<String, Object>> items, String key, String value) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (String.valueOf(item.get(key)).equalsIgnoreCase(value)) kept.add(item);
        }
        return kept;
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        List<Map<String, Object>> found = where(items, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Items (channels, or files by their metadata) linked to the named content group. */
    private static List<Map<String, Object>> linked(List<Map<String, Object>> items, String groupName) {
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> item : items) {
            if (groupNames(item).contains(groupName)) kept.add(item);
        }
        return kept;
    }

    /** The names of the content groups that an item (a channel, or a file by its metadata) is linked to. */
    @SuppressWarnings("unchecked")
    private static List<String> groupNames(Map<String, Object> item) {
        Map<String, Object> holder = item.containsKey("metadata") ? (Map<String, Object>) item.get("metadata") : item;
        List<String> names = new ArrayList<>();
        for (Object link : (List<Object>) holder.getOrDefault("contentGroupLinks", new ArrayList<>())) {
            Map<String, Object> l = (Map<String, Object>) link;
            if (Boolean.TRUE.equals(l.get("isLinked"))) names.add((String) l.get("parentName"));
        }
        return names;
    }

    private Map<String, Object> user(String userName) {
        return userName == null ? null : find(list("users"), "userName", userName);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) data.getOrDefault(name, new ArrayList<>());
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
        }
        return query;
    }
}
