/*
 * Small working replacement for the Google Drive v2 REST server (www.googleapis.com), for the calls
 * Preferences makes through the real google-api-services-drive client: files list with the two q
 * forms it sends (folder by title; backups in a parent), insert of the backup folder (metadata
 * only), the resumable upload of a backup, and download by the file's downloadUrl.
 * HTTPS on port 443 of the address www.googleapis.com resolves to (127.0.0.1 through stubs/hosts);
 * the key comes from the keystore the build makes with keytool (the same file the test JVM trusts
 * through javax.net.ssl.trustStore). Files are kept in memory.
 */
package stubservers;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * An in-memory Drive v2 server whose files live in static maps shared by every handler; handle
 * serialises all work on the class lock and dispatches by path and method. A resumable upload runs
 * in steps: a POST opens a session that stores its metadata and a byte buffer, each PUT appends a
 * chunk until the Content-Range total is reached, and then insert files the metadata, stores the
 * bytes and points downloadUrl back at the GET path with alt=media. start must run before
 * requests, and reset empties every map between tests.
 */
public class DriveServer {

  /** The bound server is also kept here, where a copy of this class in another class loader finds it. */
  private static final String SERVER_PROPERTY = "stubservers.DriveServer";
  private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
  private static final Pattern Q_TITLE = Pattern.compile("title\\s*=\\s*'([^']*)'");
  private static final Pattern Q_MIME = Pattern.compile("mimeType\\s*=\\s*'([^']*)'");
  private static final Pattern Q_PARENT = Pattern.compile("'([^']*)'\\s+in\\s+parents");
  private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");

  private static HttpServer sServer;
  private static volatile String sLastAuthorization;
  private static int sNextId = 1;
  private static final Map<String, File> sFiles = new LinkedHashMap<>();
  private static final Map<String, byte[]> sContents = new HashMap<>();
  private static final Map<String, File> sUploads = new HashMap<>();
  private static final Map<String, ByteArrayOutputStream> sUploadBytes = new HashMap<>();

  /** Starts the server once; later calls do nothing. */
  public static synchronized void start() throws Exception {
    if (sServer != null) {
      return;
    }
    // a server bound by this class in another class loader (another sandbox) holds the port
    final Object previous = System.getProperties().get(SERVER_PROPERTY);
    if (previous instanceof HttpServer) {
      ((HttpServer) previous).stop(0);
    }
    final String path = System.getProperty("javax.net.ssl.trustStore", "target/stub-servers.jks");
    final char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(path)) {
      keyStore.load(in, password);
    }
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    final SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    // Robolectric may put Conscrypt first among the security providers later on; the JDK's TLS
    // classes then fail to initialise, so create an engine, which initialises them, now.
    ssl.createSSLEngine();
    final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.googleapis.com"), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", DriveServer::handle);
    server.start();
    System.getProperties().put(SERVER_PROPERTY, server);
    sServer = server;
  }

  /** The Authorization header of the last request, or null. */
  public static String lastAuthorization() {
    return sLastAuthorization;
  }

  /** Forgets all files and the last Authorization header. */
  public static synchronized void reset() {
    sFiles.clear();
    sContents.clear();
    sUploads.clear();
    sUploadBytes.clear();
    sLastAuthorization = null;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      final String auth = exchange.getRequestHeaders().getFirst("Authorization");
      sLastAuthorization = auth;
      // Any Authorization header is accepted, and only a missing one gives 401, whereas the real
      // Drive service also answers 401 for an invalid or expired token.
      if (auth == null) {
        error(exchange, 401, "Login Required");
        return;
      }
      final String method = exchange.getRequestMethod();
      final String path = exchange.getRequestURI().getPath();
      final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      // the client gzips request bodies (metadata and upload chunks) unless told not to
      final byte[] body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
          ? new GZIPInputStream(exchange.getRequestBody()).readAllBytes()
          : exchange.getRequestBody().readAllBytes();
      final String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
      synchronized (DriveServer.class) {
        if (path.equals("/drive/v2/files") && method.equals("GET")) {
          list(exchange, query.get("q"));
        } else if (path.equals("/drive/v2/files") && method.equals("POST")) {
          json(exchange, 200, insert(parse(body)));
        } else if (path.equals("/upload/drive/v2/files") && method.equals("POST")
            && "resumable".equals(query.get("uploadType"))) {
          final String uploadId = "upload" + sNextId++;
          sUploads.put(uploadId, parse(body));
          sUploadBytes.put(uploadId, new ByteArrayOutputStream());
          exchange.getResponseHeaders().set("Location",
              base + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + uploadId);
          exchange.sendResponseHeaders(200, -1);
        } else if (path.equals("/upload/drive/v2/files") && method.equals("PUT")
            && sUploads.containsKey(query.get("upload_id"))) {
          upload(exchange, query.get("upload_id"), body, base);
        } else if (path.startsWith("/drive/v2/files/") && method.equals("GET")
            && sFiles.containsKey(path.substring("/drive/v2/files/".length()))) {
          final String id = path.substring("/drive/v2/files/".length());
          if ("media".equals(query.get("alt"))) {
            final byte[] content = sContents.containsKey(id) ? sContents.get(id) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", sFiles.get(id).getMimeType());
            exchange.sendResponseHeaders(200, content.length);
            try (OutputStream out = exchange.getResponseBody()) {
              out.write(content);
            }
          } else {
            json(exchange, 200, sFiles.get(id));
          }
        } else {
          error(exchange, 404, "Not Found");
        }
      }
    } catch (RuntimeException e) {
      error(exchange, 500, String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  /** q forms: "title = '...'", "mimeType = '...'", "'<id>' in parents", joined by and; other q lists all. */
  private static void list(HttpExchange exchange, String q) throws IOException {
    final List<File> items = new ArrayList<>();
    final Matcher title = Q_TITLE.matcher(q == null ? "" : q);
    final Matcher mime = Q_MIME.matcher(q == null ? "" : q);
    final Matcher parent = Q_PARENT.matcher(q == null ? "" : q);
    // Each form is matched once and all found forms must hold, so a q using or, not, or a repeated
    // form is read differently than by the real Drive query language, which supports those.
    final boolean byTitle = title.find();
    final boolean byMime = mime.find();
    final boolean byParent = parent.find();
    for (File file : sFiles.values()) {
      if (byTitle && !title.group(1).equals(file.getTitle())) continue;
      if (byMime && !mime.group(1).equals(file.getMimeType())) continue;
      if (byParent && !hasParent(file, parent.group(1))) continue;
      items.add(file);
    }
    // All matches come back in one response with no nextPageToken, whereas the real files.list
    // pages its results by maxResults.
    json(exchange, 200, new FileList().setKind("drive#fileList").setItems(items));
  }

  private static boolean hasParent(File file, String id) {
    if (file.getParents() != null) {
      for (ParentReference parent : file.getParents()) {
        if (id.equals(parent.getId())) {
          return true;
        }
      }
    }
    return false;
  }

  private static File insert(File body) {
    final File file = body != null ? body : new File();
    file.setKind("drive#file");
    file.setId("file" + sNextId++);
    if (file.getTitle() == null) {
      file.setTitle("Untitled");
    }
    if (file.getMimeType() == null) {
      file.setMimeType("application/octet-stream");
    }
    if (file.getParents() == null) {
      final List<ParentReference> parents = new ArrayList<>();
      parents.add(new ParentReference().setKind("drive#parentReference").setId("root").setIsRoot(true));
      file.setParents(parents);
    }
    sFiles.put(file.getId(), file);
    return file;
  }

  /** One chunk of a resumable upload: 308 with the received range until all bytes are in, then the new file. */
  private static void upload(HttpExchange exchange, String uploadId, byte[] body, String base) throws IOException {
    final ByteArrayOutputStream bytes = sUploadBytes.get(uploadId);
    bytes.write(body);
    final String range = exchange.getRequestHeaders().getFirst("Content-Range");
    final Matcher m = CONTENT_RANGE.matcher(range == null ? "" : range);
    if (m.matches() && (m.group(3).equals("*") || Long.parseLong(m.group(3)) > bytes.size())) {
      if (bytes.size() > 0) {
        exchange.getResponseHeaders().set("Range", "bytes=0-" + (bytes.size() - 1));
      }
      exchange.sendResponseHeaders(308, -1);
      return;
    }
    final File file = insert(sUploads.remove(uploadId));
    final byte[] content = sUploadBytes.remove(uploadId).toByteArray();
    sContents.put(file.getId(), content);
    file.setFileSize((long) content.length);
    file.setDownloadUrl(base + "/drive/v2/files/" + file.getId() + "?alt=media");
    json(exchange, 200, file);
  }

  private static File parse(byte[] body) throws IOException {
    return body.length == 0 ? null
        : GsonFactory.getDefaultInstance().fromString(new String(body, StandardCharsets.UTF_8), File.class);
  }

  private static Map<String, String> query(String rawQuery) {
    final Map<String, String> result = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        final int eq = pair.indexOf('=');
        if (eq > 0) {
          result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
              URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return result;
  }

  private static void json(HttpExchange exchange, int code, Object model) throws IOException {
    final byte[] bytes = GsonFactory.getDefaultInstance().toString(model).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static void error(HttpExchange exchange, int code, String message) throws IOException {
    // Only code and message are sent, whereas a real Google API error also carries an errors array
    // with domain and reason.
    final Map<String, Object> error = new LinkedHashMap<>();
    error.put("code", code);
    error.put("message", message);
    final Map<String, Object> body = new HashMap<>();
    body.put("error", error);
    json(exchange, code, body);
  }
}
