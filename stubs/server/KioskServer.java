/*
 * Stand-in for the two servers the app talks to over HTTP: the KR remote-management server (device
 * registration by key, push-token upload, configuration, file and APK downloads, heartbeats with
 * device status messages) and the licence/device-status server ("KBR": /Licence/Activate and
 * /Licence/Deactivate, /api/DeviceStatus, and the old form heartbeat). Those real servers command
 * other machines and are not rebuilt here: this plain stand-in answers each call the app makes,
 * keeps what it is sent, and serves what a tester puts in its data folder:
 *   registration-keys.txt  accepted registration keys, one a line ('#' starts a comment)
 *   configuration.json     the configuration object handed to registered devices
 *   files/...              served at /files/... (install_apps urls, automatic-config urls)
 *   apk/<type>/<pkg>.apk   served at /apk/<type>/<pkg>.apk (app upgrades)
 *   fileset/...            the file set, copied into the Azure Storage emulator and handed out as
 *                          a container SAS (fileset.sas), with each blob's MD5 in its metadata
 * The files are read on each request, so they may be changed while the server runs. Blob and
 * Table SAS URLs point at the Azure Storage emulator (Azurite, account devstoreaccount1 and its
 * published development key); -Dkioskserver.blob and -Dkioskserver.table set its endpoints.
 * The licence calls always refuse: nothing answered here is a licence.
 * Its HTTPS listener (startHttps) answers the hosts the app's code names, which a hosts file given
 * to the JVM (-Djdk.net.hosts.file) points at this machine: the old remote API (login, device
 * registration and deletion, profile and file download) of api.kiosk-remote.example and
 * www.remote-service.example, from the data folder's remote/ (users.txt: "username password" a
 * line; profile.json: {"profile": {"profileid", "revision", "preferences": [{"key", "value",
 * "type"}]}, "unpairdevices"}; files/<screensaver|icon|errorpage|accessdenied|localcontent>/...),
 * and a plain Blob service for the containers of logs.example and blobstore.example that keeps
 * the blobs put into it (their SAS signatures are placeholders, which no real service accepts).
 * Its certificate for those names comes from the key store -Dkioskserver.keystore (password
 * -Dkioskserver.keystore.password, default kioskserver), which the build writes with keytool.
 * Run: java [-Dkioskserver.keystore=target/kioskserver.p12] stubs/server/KioskServer.java
 *      [port, default 8086] [data folder, default stubs/server/data] [HTTPS port, default 443]
 */
package kioskserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes every request of both listeners through one handler, which first logs it into received
 * (except /stub/received, which returns that log as JSON). It sends HTTPS calls outside /Licence/
 * to the old remote API or the in-memory blob store, serves GET /files/ and /apk/ from the data
 * folder, and otherwise reads the body as JSON or a form and switches on method and path. Device,
 * key and blob maps are touched under the instance's lock, while data-folder reads and Azure
 * emulator calls run outside it. Requests the switch breaks out of get 400 without an identifier
 * and 401 with one; an IllegalArgumentException becomes 400 and any other exception 500. A
 * file-set upload is skipped when a container of the same content hash was already uploaded, and a
 * device is told to download it when forced or when its container differs from the last one it was
 * given.
 */
public class KioskServer {
    static final String ACCOUNT = "devstoreaccount1";
    // The emulator's published development key (public emulator configuration, not a secret)
    static final String ACCOUNT_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    static final String SAS_VERSION = "2018-03-28";
    static final String LICENCE_REFUSAL = "Licence activation is not available on this server";

    private final Path dataDir;
    private final String blobEndpoint = System.getProperty("kioskserver.blob", "http://localhost:10000/" + ACCOUNT);
    private final String tableEndpoint = System.getProperty("kioskserver.table", "http://localhost:10002/" + ACCOUNT);
    private HttpServer server;
    private HttpsServer httpsServer;
    private ExecutorService executor;
    boolean verbose;

    // identifier -> subscription key of each registered device
    private final Map<String, String> devices = new HashMap<>();
    // identifier -> file-set container last handed to that device
    private final Map<String, String> fileSetGiven = new HashMap<>();
    private final Set<String> fileSetsUploaded = new HashSet<>();
    // everything the app sent, in order: {method, path, query, body}
    private final List<Map<String, Object>> received = new ArrayList<>();
    // old remote API: login key -> username, and MAC address -> username of each registered device
    private final Map<String, String> remoteKeys = new HashMap<>();
    private final Map<String, String> remoteDevices = new HashMap<>();
    // Blob service: "/container/blob" -> {content type, body}
    private final Map<String, String[]> blobs = new HashMap<>();

    public KioskServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        KioskServer kioskServer = new KioskServer(Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        kioskServer.verbose = true;
        kioskServer.start(port);
        System.out.println("KioskServer on http://localhost:" + port + "/, data " + kioskServer.dataDir.toAbsolutePath());
        if (System.getProperty("kioskserver.keystore") != null) {
            int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
            kioskServer.startHttps(httpsPort);
            System.out.println("KioskServer on https port " + httpsPort);
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool();
        listen(server);
    }

    /** The HTTPS listener, with the certificate of the key store -Dkioskserver.keystore. */
    public void startHttps(int port) throws Exception {
        char[] password = System.getProperty("kioskserver.keystore.password", "kioskserver").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("kioskserver.keystore")))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        if (executor == null) executor = Executors.newCachedThreadPool();
        httpsServer = HttpsServer.create(new InetSocketAddress(port), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        listen(httpsServer);
    }

    private void listen(HttpServer server) {
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (IllegalArgumentException e) {
                send(exchange, 400, "{\"message\":" + json(String.valueOf(e.getMessage())) + "}");
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "{\"message\":" + json(String.valueOf(e.getMessage())) + "}");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (httpsServer != null) httpsServer.stop(0);
        executor.shutdownNow();
    }

    /** The bodies the app sent to a path (e.g. "/klr/Heartbeat"), oldest first. */
    public synchronized List<String> received(String path) {
        return received.stream().filter(r -> path.equals(r.get("path")))
                .map(r -> (String) r.get("body")).collect(Collectors.toList());
    }

    private void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Headers headers = ex.getRequestHeaders();
        if (verbose) System.out.println(method + " " + ex.getRequestURI());
        if (path.equals("/stub/received")) {
            synchronized (this) {
                send(ex, 200, json(received));
            }
            return;
        }
        synchronized (this) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put("method", method);
            record.put("path", path);
            record.put("query", query);
            record.put("body", body);
            received.add(record);
        }
        // on the HTTPS side: the old remote API and the blob containers; the licence server answers on both
        if (ex instanceof HttpsExchange && !path.startsWith("/Licence/")) {
            if (path.equals("/remote/api/index.php")) {
                oldRemote(ex, asMap(parse(str(form(method.equals("POST") ? body : query).get("request")))));
            } else {
                blob(ex, method, path, query == null ? "" : query, body);
            }
            return;
        }
        if (method.equals("GET") && (path.startsWith("/files/") || path.startsWith("/apk/"))) {
            int slash = path.indexOf('/', 1);
            sendFile(ex, path.substring(1, slash), path.substring(slash + 1));
            return;
        }
        Map<String, Object> in = body.trim().startsWith("{") ? asMap(parse(body)) : form(body);
        String identifier = str(in.get("identifier"));
        String subKey = headers.getFirst("subscription-key");
        switch (method + " " + path) {
            case "POST /klr/RegisterDevice": {
                String key = str(in.get("registrationkey"));
                if (identifier.isEmpty() || !registrationKeys().contains(key.toLowerCase(Locale.ROOT))) {
                    send(ex, 404, "{\"message\":\"Unknown registration key\"}");
                    return;
                }
                String subscriptionKey;
                synchronized (this) {
                    subscriptionKey = devices.computeIfAbsent(identifier, i -> UUID.randomUUID().toString());
                }
                send(ex, 200, "{\"subscriptionkey\":" + json(subscriptionKey) + "}");
                return;
            }
            case "POST /klr/DeregisterDevice":
                if (!registered(identifier, subKey)) break;
                synchronized (this) {
                    devices.remove(identifier);
                }
                send(ex, 200, "{}");
                return;
            case "POST /klr/RegisterFCMToken":
                if (!registered(identifier, subKey) || str(in.get("token")).isEmpty()) break;
                send(ex, 200, "{}");
                return;
            case "GET /klr/GetKBConfiguration":
            case "GET /api/GetKBConfiguration": {
                Map<String, String> q = asStrings(form(query));
                identifier = str(q.get("identifier"));
                // the /api form carries no header: the identifier of a registered device is its key
                if (path.startsWith("/klr/") ? !registered(identifier, subKey) : !registered(identifier, null)) break;
                send(ex, 200, json(configuration(identifier, Boolean.parseBoolean(q.get("force")))));
                return;
            }
            case "POST /klr/Heartbeat":
                if (identifier.isEmpty()) break;
                send(ex, 200, "{\"status\":\"ok\"}");
                return;
            case "POST /Licence/Activate":
            case "POST /Licence/Deactivate":
                send(ex, 200, "{\"status\":\"error\",\"message\":" + json(LICENCE_REFUSAL) + "}");
                return;
            case "POST /api/DeviceStatus":
                if (identifier.isEmpty()) break;
                send(ex, 200, "{\"message\":\"Device status updated\",\"updated\":true,\"unpair\":false}");
                return;
            case "POST /api/Heartbeat": {
                // the old form heartbeat: answers the Table SAS URLs for sessions and device events
                if (identifier.isEmpty()) break;
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("message", "ok");
                out.put("updated", true);
                out.put("unpair", false);
                try {
                    for (String table : new String[]{"event", "deviceevent", "devicesession", "devicesessionevent"}) {
                        out.put(table + "sas", tableSas(table));
                    }
                    createContainer("screenshots");
                    out.put("screenshotsas", containerSas("screenshots", "racw"));
                } catch (IOException e) {
                    System.out.println("Azure Storage emulator not reached, no SAS: " + e);
                }
                send(ex, 200, json(out));
                return;
            }
            default:
                send(ex, 404, "{\"message\":\"Not found\"}");
                return;
        }
        send(ex, identifier.isEmpty() ? 400 : 401, "{\"message\":\"Unknown device or subscription key\"}");
    }

    /**
     * The old remote API: one GET, or a form POST for the login, whose "request" parameter is a
     * JSON object naming its action.
     */
    private void oldRemote(HttpExchange ex, Map<String, Object> in) throws Exception {
        String key = str(in.get("key")), mac = str(in.get("macaddress"));
        Map<String, Object> out = new LinkedHashMap<>();
        String user, reason = null;
        synchronized (this) {
            user = remoteKeys.get(key);
            switch (str(in.get("action"))) {
                case "userlogin": {
                    String username = str(in.get("username"));
                    String password = remoteUsers().get(username);
                    if (password == null || !password.equals(str(in.get("password")))) {
                        reason = "Invalid username or password";
                        break;
                    }
                    String newKey = UUID.randomUUID().toString();
                    remoteKeys.put(newKey, username);
                    out.put("key", newKey);
                    break;
                }
                case "deviceregister":
                    if (user == null) reason = "invalid key";
                    else if (mac.isEmpty()) reason = "invalid macaddress";
                    else if (remoteDevices.containsKey(mac) && !user.equals(remoteDevices.get(mac))) reason = "MAC address registered already";
                    else remoteDevices.put(mac, user);
                    break;
                case "devicedelete":
                case "devicegetprofile":
                    if (user == null) reason = "invalid key";
                    else if (!user.equals(remoteDevices.get(mac))) reason = "invalid macaddress";
                    else if (in.get("action").equals("devicedelete")) remoteDevices.remove(mac);
                    break;
                case "filedownload":
                    if (user == null) reason = "invalid key";
                    break;
                default:
                    reason = "unknown action";
            }
        }
        if (reason == null && in.get("action").equals("devicegetprofile")) {
            Path file = dataDir.resolve("remote/profile.json");
            if (Files.exists(file)) out.putAll(asMap(parse(Files.readString(file))));
            Map<String, String> files = new LinkedHashMap<>();
            remoteFiles().forEach((id, f) -> files.put(String.valueOf(id), f[1] + "," + f[0] + "," + f[2]));
            out.put("files", json(files));
        }
        if (reason == null && in.get("action").equals("filedownload")) {
            String[] f = remoteFiles().get(Integer.parseInt(str(in.get("fileid"))));
            if (f != null) {
                sendFile(ex, "remote/files", f[3]);
                return;
            }
            reason = "invalid fileid";
        }
        out.put("status", reason == null ? "ok" : "error");
        if (reason != null) out.put("reason", reason);
        send(ex, 200, json(out), "application/json");
    }

    private Map<String, String> remoteUsers() throws IOException {
        Path file = dataDir.resolve("remote/users.txt");
        Map<String, String> users = new HashMap<>();
        if (!Files.exists(file)) return users;
        for (String line : Files.readAllLines(file)) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+", 2);
            if (words.length == 2) users.put(words[0], words[1]);
        }
        return users;
    }

    /** The profile's files, numbered from 1 in name order: id -> {type, name, md5, path in files/}. */
    private Map<Integer, String[]> remoteFiles() throws Exception {
        Map<String, String> types = Map.of("screensaver", "Screensaver", "icon", "Custom Application Icon",
                "errorpage", "Error Page", "accessdenied", "Access Denied Page", "localcontent", "Local Content");
        Path root = dataDir.resolve("remote/files");
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root, 2)) {
                walk.filter(Files::isRegularFile).forEach(p -> names.add(root.relativize(p).toString().replace('\\', '/')));
            }
        }
        names.sort(null);
        Map<Integer, String[]> files = new LinkedHashMap<>();
        for (String name : names) {
            String[] parts = name.split("/");
            if (parts.length != 2 || !types.containsKey(parts[0])) continue;
            String md5 = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(root.resolve(name))));
            files.put(files.size() + 1, new String[]{types.get(parts[0]), parts[1], md5, name});
        }
        return files;
    }

    /** A plain Blob service: put, properties, get and head of block blobs, and container creation. */
    private void blob(HttpExchange ex, String method, String path, String query, String body) throws Exception {
        // No request here has its SAS signature or permissions checked; Azure refuses a bad or
        // missing signature on a private container with 403.
        Headers out = ex.getResponseHeaders();
        // Any request naming restype=container gets an empty success, 201 for PUT and 200
        // otherwise, and nothing is created, listed or deleted; Azure answers 409 when the
        // container already exists, 202 for a delete, and lists blobs for comp=list.
        if (query.contains("restype=container")) {
            send(ex, method.equals("PUT") ? 201 : 200, "");
            return;
        }
        String[] blob;
        synchronized (this) {
            // A plain PUT replaces the whole blob. A PUT with any comp= other than properties,
            // such as comp=block or comp=blocklist, stores nothing here, where Azure stages or
            // commits blocks; it then answers 200 for an existing blob and 404 for a new one,
            // instead of Azure's 201.
            if (method.equals("PUT") && !query.contains("comp=")) {
                String type = ex.getRequestHeaders().getFirst("x-ms-blob-content-type");
                // The body reaches here as a UTF-8 decoded string, so bytes that are not valid
                // UTF-8 come back altered, unlike Azure, which returns the stored bytes unchanged.
                blobs.put(path, new String[]{type != null ? type : "application/octet-stream", body, Instant.now().toString()});
            } else if (method.equals("PUT") && query.contains("comp=properties") && blobs.containsKey(path)) {
                String type = ex.getRequestHeaders().getFirst("x-ms-blob-content-type");
                // Only the content type changes and the timestamp stays, so ETag and Last-Modified
                // keep their old values, whereas Azure's Set Blob Properties updates both.
                if (type != null) blobs.get(path)[0] = type;
            } else if (method.equals("DELETE")) {
                blobs.remove(path);
            }
            blob = blobs.get(path);
        }
        // A DELETE always arrives here because the blob was just removed, so it is answered 202
        // with a BlobNotFound error code whether or not the blob existed; Azure answers 404 for a
        // missing blob and gives no error code on a successful delete.
        if (blob == null) {
            out.set("x-ms-error-code", "BlobNotFound");
            send(ex, method.equals("DELETE") ? 202 : 404, "");
            return;
        }
        out.set("ETag", "\"" + hex(MessageDigest.getInstance("SHA-256").digest((blob[2] + blob[1]).getBytes(StandardCharsets.UTF_8))).substring(0, 16) + "\"");
        out.set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.parse(blob[2]).atZone(java.time.ZoneOffset.UTC)));
        out.set("x-ms-blob-type", "BlockBlob");
        if (method.equals("PUT")) {
            send(ex, query.contains("comp=") ? 200 : 201, "");
        } else if (method.equals("HEAD")) {
            out.set("Content-Type", blob[0]);
            out.set("Content-Length", String.valueOf(blob[1].getBytes(StandardCharsets.UTF_8).length));
            ex.sendResponseHeaders(200, -1);
        } else {
            send(ex, 200, blob[1], blob[0]);
        }
    }

    private synchronized boolean registered(String identifier, String subKey) {
        String known = devices.get(identifier);
        return known != null && (subKey == null || known.equals(subKey));
    }

    private Set<String> registrationKeys() throws IOException {
        Path file = dataDir.resolve("registration-keys.txt");
        if (!Files.exists(file)) return Set.of();
        return Files.readAllLines(file).stream().map(l -> l.replaceAll("#.*", "").trim().toLowerCase(Locale.ROOT))
                .filter(l -> !l.isEmpty()).collect(Collectors.toSet());
    }

    /** configuration.json, with the screenshot SAS and the file set added where the emulator serves them. */
    private Map<String, Object> configuration(String identifier, boolean force) throws Exception {
        Path file = dataDir.resolve("configuration.json");
        Map<String, Object> config = Files.exists(file) ? asMap(parse(Files.readString(file))) : new LinkedHashMap<>();
        try {
            createContainer("screenshots");
            config.putIfAbsent("screenshotsas", containerSas("screenshots", "racw"));
            String container = uploadFileSet();
            if (container != null && !config.containsKey("fileset")) {
                Map<String, Object> fileSet = new LinkedHashMap<>();
                fileSet.put("sas", containerSas(container, "rl"));
                synchronized (this) {
                    fileSet.put("download", force || !container.equals(fileSetGiven.put(identifier, container)));
                }
                config.put("fileset", fileSet);
            }
        } catch (IOException e) {
            System.out.println("Azure Storage emulator not reached, no screenshot SAS or file set: " + e);
        }
        return config;
    }

    /** Copies fileset/ into a container named after its content; null when there is no fileset/. */
    private String uploadFileSet() throws Exception {
        Path root = dataDir.resolve("fileset");
        if (!Files.isDirectory(root)) return null;
        Map<String, Path> files = new java.util.TreeMap<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile).forEach(p -> files.put(root.relativize(p).toString().replace('\\', '/'), p));
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        Map<String, String> md5s = new HashMap<>();
        for (Map.Entry<String, Path> f : files.entrySet()) {
            md5s.put(f.getKey(), hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.getValue()))));
            digest.update((f.getKey() + ":" + md5s.get(f.getKey()) + ";").getBytes(StandardCharsets.UTF_8));
        }
        String container = "fileset-" + hex(digest.digest()).substring(0, 16);
        synchronized (this) {
            if (fileSetsUploaded.contains(container)) return container;
        }
        createContainer(container);
        for (Map.Entry<String, Path> f : files.entrySet()) {
            HttpURLConnection c = storageCall("PUT", blobEndpoint + "/" + container + "/" + encodePath(f.getKey()) + "?" + accountSas());
            c.setRequestProperty("x-ms-blob-type", "BlockBlob");
            c.setRequestProperty("x-ms-meta-MD5", md5s.get(f.getKey()));
            expect(c, Files.readAllBytes(f.getValue()), 201);
        }
        synchronized (this) {
            fileSetsUploaded.add(container);
        }
        return container;
    }

    private void createContainer(String container) throws IOException {
        expect(storageCall("PUT", blobEndpoint + "/" + container + "?restype=container&" + accountSas()), new byte[0], 201, 409);
    }

    private void createTable(String table) throws IOException {
        HttpURLConnection c = storageCall("POST", tableEndpoint + "/Tables?" + accountSas());
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json;odata=nometadata");
        expect(c, ("{\"TableName\":\"" + table + "\"}").getBytes(StandardCharsets.UTF_8), 201, 204, 409);
    }

    private static HttpURLConnection storageCall(String method, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-ms-version", SAS_VERSION);
        c.setRequestProperty("x-ms-date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
        c.setDoOutput(true);
        return c;
    }

    private static void expect(HttpURLConnection c, byte[] body, int... codes) throws IOException {
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        int code = c.getResponseCode();
        for (int ok : codes) if (code == ok) return;
        InputStream err = c.getErrorStream();
        throw new IOException(c.getRequestMethod() + " " + c.getURL().getPath() + ": HTTP " + code + " "
                + (err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8)));
    }

    // Shared access signatures (Azure Storage REST: "Create an account SAS", "Create a service SAS",
    // string-to-sign of version 2015-04-05 to 2018-03-28), signed with HMAC-SHA256 of the account key.

    private static String accountSas() {
        String sp = "rwdlacup", ss = "bt", srt = "sco", se = expiry();
        String sig = sign(ACCOUNT + "\n" + sp + "\n" + ss + "\n" + srt + "\n\n" + se + "\n\n\n" + SAS_VERSION + "\n");
        return "sv=" + SAS_VERSION + "&ss=" + ss + "&srt=" + srt + "&sp=" + sp + "&se=" + enc(se) + "&sig=" + enc(sig);
    }

    /** A service SAS URL for a blob container (sr=c), as CloudBlobContainer(URI) takes it. */
    String containerSas(String container, String sp) {
        String se = expiry();
        String sig = sign(sp + "\n\n" + se + "\n/blob/" + ACCOUNT + "/" + container + "\n\n\n\n" + SAS_VERSION + "\n\n\n\n\n");
        return blobEndpoint + "/" + container + "?sv=" + SAS_VERSION + "&sr=c&sp=" + sp + "&se=" + enc(se) + "&sig=" + enc(sig);
    }

    /** A service SAS URL for a table, as CloudTable(URI) takes it; the table is created first. */
    String tableSas(String table) throws IOException {
        createTable(table);
        String sp = "raud", se = expiry();
        String sig = sign(sp + "\n\n" + se + "\n/table/" + ACCOUNT + "/" + table + "\n\n\n\n" + SAS_VERSION + "\n\n\n\n");
        return tableEndpoint + "/" + table + "?sv=" + SAS_VERSION + "&tn=" + table + "&sp=" + sp + "&se=" + enc(se) + "&sig=" + enc(sig);
    }

    private static String expiry() {
        return Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static String sign(String stringToSign) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(ACCOUNT_KEY), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void sendFile(HttpExchange ex, String folder, String relative) throws IOException {
        Path base = dataDir.resolve(folder).toAbsolutePath().normalize();
        Path file = base.resolve(relative).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            send(ex, 404, "{\"message\":\"Not found\"}");
            return;
        }
        String type = Files.probeContentType(file);
        if (file.toString().endsWith(".apk")) type = "application/vnd.android.package-archive";
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body, "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> form(String body) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (body == null || body.isEmpty()) return map;
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private static Map<String, String> asStrings(Map<String, Object> map) {
        Map<String, String> out = new HashMap<>();
        map.forEach((k, v) -> out.put(k, str(v)));
        return out;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String encodePath(String path) {
        return Stream.of(path.split("/")).map(s -> enc(s).replace("+", "%20")).collect(Collectors.joining("/"));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    // A small JSON reader and writer (objects keep their order; numbers keep their text)

    static Object parse(String text) {
        int[] pos = {0};
        try {
            Object value = value(text, pos);
            skip(text, pos);
            if (pos[0] == text.length()) return value;
        } catch (IndexOutOfBoundsException | ClassCastException e) {
            throw new IllegalArgumentException("JSON: " + e);
        }
        throw new IllegalArgumentException("JSON: trailing text at " + pos[0]);
    }

    private static void skip(String s, int[] pos) {
        while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }

    private static Object value(String s, int[] pos) {
        skip(s, pos);
        if (pos[0] >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
        char c = s.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            pos[0]++;
            skip(s, pos);
            if (s.charAt(pos[0]) == '}') { pos[0]++; return map; }
            while (true) {
                skip(s, pos);
                String key = (String) value(s, pos);
                skip(s, pos);
                if (s.charAt(pos[0]++) != ':') throw new IllegalArgumentException("JSON: ':' expected at " + pos[0]);
                map.put(key, value(s, pos));
                skip(s, pos);
                char next = s.charAt(pos[0]++);
                if (next == '}') return map;
                if (next != ',') throw new IllegalArgumentException("JSON: ',' expected at " + pos[0]);
            }
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            pos[0]++;
            skip(s, pos);
            if (s.charAt(pos[0]) == ']') { pos[0]++; return list; }
            while (true) {
                list.add(value(s, pos));
                skip(s, pos);
                char next = s.charAt(pos[0]++);
                if (next == ']') return list;
                if (next != ',') throw new IllegalArgumentException("JSON: ',' expected at " + pos[0]);
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            pos[0]++;
            while (true) {
                char ch = s.charAt(pos[0]++);
                if (ch == '"') return sb.toString();
                if (ch != '\\') { sb.append(ch); continue; }
                char esc = s.charAt(pos[0]++);
                switch (esc) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
                    default: sb.append(esc);
                }
            }
        }
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, pos[0])) {
                pos[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos[0];
        while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) >= 0) pos[0]++;
        if (start == pos[0]) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
        return new BigDecimal(s.substring(start, pos[0]));
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Boolean || o instanceof Number) return o.toString();
        if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (o instanceof List) {
            return ((List<?>) o).stream().map(KioskServer::json).collect(Collectors.joining(",", "[", "]"));
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
