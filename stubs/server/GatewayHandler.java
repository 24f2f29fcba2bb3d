// Stands in for the gateway server: its answers to the client's POSTs (pages, forms, ajax, images, downloads,
// previews, the app list and app packages), worked out from the data folder and what was sent.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The gateway's answers. The body is a list of "key:value" fields each ended by a 0 byte; a field
 * "$file:key:name|length" is followed by that many bytes of an uploaded file. The "url" field names a file
 * of the app given by the "appid" header (folder apps/&lt;appid&gt;/ of the data folder), or one of the
 * gateway's own urls "gaea:applist", "gaea:apppackage", "gaea:clientversion", "gaea:clientpackage".
 * Text answers are templates: "${name}" becomes the sent field "#name" (or "name", or a query
 * parameter of the url), "${cookie}" the request's cookie, "${appid}" the app id and "${server}" the gateway's
 * own address ("http://host:port/", for links and form actions of served pages).
 */
class GatewayHandler implements HttpHandler {

    static final String SESSION_COOKIE = "GAEASESSION";
    private static final int PREVIEW_LINES = 20;
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]*)\\}");

    private final GatewayServer server_;
    private final AtomicInteger sessions_ = new AtomicInteger();

    GatewayHandler(GatewayServer server) {
        server_ = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        GatewayServer.Req req = read(ex);
        server_.record(req);
        if (req.cookie == null || !req.cookie.contains(SESSION_COOKIE + "=")) {
            ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessions_.incrementAndGet() + "; path=/");
        }
        String url = req.fields.getOrDefault("url", "");
        String cmd = req.cmd != null ? req.cmd : "";
        File apps = new File(server_.getDataDir(), "apps");
        switch (url) {
        case "gaea:applist":
            sendText(ex, 200, "text/xml; charset=UTF-8", appList(apps));
            return;
        case "gaea:apppackage":
            File app = appDir(req.appid);
            if (app == null || !new File(app, "config.xml").isFile()) {
                sendText(ex, 404, "text/plain; charset=UTF-8", "no app " + req.appid);
            } else {
                sendData(ex, req, zip(app), "application/zip", req.appid + ".zip", true);
            }
            return;
        case "gaea:clientversion":
            sendClientVersion(ex);
            return;
        case "gaea:clientpackage":
            File apk = new File(server_.getDataDir(), "client/client.apk");
            if (apk.isFile()) {
                sendData(ex, req, Files.readAllBytes(apk.toPath()), "application/vnd.android.package-archive",
                        "client.apk", true);
            } else {
                sendText(ex, 404, "text/plain; charset=UTF-8", "no client package");
            }
            return;
        default:
            break;
        }

        Map<String, String> vars = vars(req, url);
        File file = resolve(req.appid, url);
        if ("PREVIEW".equals(cmd)) {
            preview(ex, req, file, vars);
        } else if (file == null || !file.isFile()) {
            if ("FORMSUBMIT".equals(cmd)) {
                sendPage(ex, req, echoPage(req));
            } else if ("AJAX".equals(cmd)) {
                sendText(ex, 200, "text/plain; charset=UTF-8", req.fields.getOrDefault("content", ""));
            } else {
                sendText(ex, 404, "text/plain; charset=UTF-8", "not found: " + url);
            }
        } else if ("DOWNLOAD".equals(cmd)) {
            sendData(ex, req, Files.readAllBytes(file.toPath()), "application/octet-stream", file.getName(), true);
        } else {
            String type = contentType(file.getName());
            byte[] data = Files.readAllBytes(file.toPath());
            if (type.startsWith("application/xhtml")) {
                sendPage(ex, req, fill(new String(data, StandardCharsets.UTF_8), vars, true));
            } else if (type.startsWith("text/") || type.startsWith("application/json")) {
                sendText(ex, 200, type, fill(new String(data, StandardCharsets.UTF_8), vars, type.contains("xml")));
            } else {
                sendData(ex, req, data, type, type.equals("application/octet-stream") ? file.getName() : null, false);
            }
        }
    }

    private GatewayServer.Req read(HttpExchange ex) throws IOException {
        GatewayServer.Req req = new GatewayServer.Req();
        req.path = ex.getRequestURI().getPath();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            req.headers.put(e.getKey().toLowerCase(), e.getValue().get(e.getValue().size() - 1));
        }
        req.cmd = req.headers.get("cmd");
        req.appid = req.headers.getOrDefault("appid", "");
        req.cookie = req.headers.get("cookie");
        byte[] body = readAll(ex.getRequestBody());
        int pos = 0;
        while (pos < body.length) {
            int end = pos;
            while (end < body.length && body[end] != 0) {
                end++;
            }
            String field = new String(body, pos, end - pos, StandardCharsets.UTF_8);
            pos = end + 1;
            int colon = field.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = field.substring(0, colon);
            String value = field.substring(colon + 1);
            if (key.equals("$file")) {
                int c = value.indexOf(':');
                int bar = value.lastIndexOf('|');
                if (c < 0 || bar < c) {
                    continue;
                }
                int length = Integer.parseInt(value.substring(bar + 1));
                int n = Math.min(length, Math.max(0, body.length - pos));
                req.fields.put(value.substring(0, c), value.substring(c + 1, bar));
                req.files.put(value.substring(0, c), Arrays.copyOfRange(body, pos, pos + n));
                pos += n;
            } else {
                req.fields.put(key, value);
            }
        }
        return req;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) != -1) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private File appDir(String appid) {
        if (appid == null || appid.isEmpty() || appid.contains("/") || appid.contains("\\") || appid.startsWith(".")) {
            return null;
        }
        File dir = new File(new File(server_.getDataDir(), "apps"), appid);
        return dir.isDirectory() ? dir : null;
    }

    /** The file a url names inside the app's folder (or the data folder without an app), null outside. */
    private File resolve(String appid, String url) throws IOException {
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        path = path.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/]*", "");
        if (path.startsWith("res:")) {
            path = path.substring(4);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        path = URLDecoder.decode(path, "UTF-8");
        File base = appDir(appid);
        if (base == null) {
            base = server_.getDataDir();
        }
        base = base.getCanonicalFile();
        File file = new File(base, path).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            return null;
        }
        if (file.isDirectory()) {
            file = new File(file, "index.xhtml");
        }
        return file;
    }

    private static Map<String, String> vars(GatewayServer.Req req, String url) throws IOException {
        Map<String, String> vars = new HashMap<String, String>();
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    vars.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        for (Map.Entry<String, String> e : req.fields.entrySet()) {
            vars.put(e.getKey().startsWith("#") ? e.getKey().substring(1) : e.getKey(), e.getValue());
        }
        vars.put("cookie", req.cookie != null ? req.cookie : "");
        vars.put("appid", req.appid);
        vars.put("server", "http://" + req.headers.getOrDefault("host", "127.0.0.1") + "/");
        return vars;
    }

    private static String fill(String text, Map<String, String> vars, boolean markup) {
        Matcher m = VAR.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = vars.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : markup ? xml(v) : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The page answering a form sent to a url without a file: every field that was sent. */
    private static String echoPage(GatewayServer.Req req) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html>\n<head><title>")
                .append(xml(req.fields.getOrDefault("url", ""))).append("</title></head>\n<body>\n");
        for (Map.Entry<String, String> e : req.fields.entrySet()) {
            if (e.getKey().startsWith("#") && !e.getKey().startsWith("#c_")) {
                String value = e.getValue();
                byte[] file = req.files.get(e.getKey());
                if (file != null) {
                    value += " (" + file.length + " bytes)";
                }
                sb.append("<div><label>").append(xml(e.getKey().substring(1))).append(" = ")
                        .append(xml(value)).append("</label></div>\n");
            }
        }
        return sb.append("</body>\n</html>\n").toString();
    }

    private static String appList(File apps) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<applist>\n");
        File[] dirs = apps.listFiles(File::isDirectory);
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File dir : dirs) {
                Element config = parse(new File(dir, "config.xml"));
                if (config == null) {
                    continue;
                }
                String id = text(config, "appid");
                sb.append("  <app id=\"").append(xml(id.isEmpty() ? dir.getName() : id)).append('"');
                for (String tag : new String[] {"name", "version", "size", "date", "icon", "description"}) {
                    sb.append(' ').append(tag).append("=\"").append(xml(text(config, tag))).append('"');
                }
                sb.append(" sync=\"").append("true".equalsIgnoreCase(text(config, "sync"))).append('"');
                NodeList ability = config.getElementsByTagName("ability");
                for (String a : new String[] {"network", "gps", "camera", "barcode", "qrcode", "record", "media"}) {
                    String v = ability.getLength() > 0 ? ((Element) ability.item(0)).getAttribute(a) : "";
                    sb.append(' ').append(a).append("=\"").append("true".equalsIgnoreCase(v)).append('"');
                }
                sb.append("/>\n");
            }
        }
        return sb.append("</applist>\n").toString();
    }

    private static Element parse(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            return doc.getDocumentElement();
        } catch (Exception e) {
            System.err.println("gateway stub: bad " + file + ": " + e);
            return null;
        }
    }

    private static String text(Element root, String tag) {
        NodeList list = root.getElementsByTagName(tag);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    /** The app's folder as a zip, config.xml at its root; the same bytes every time (for resuming). */
    private static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            List<File> files = new ArrayList<File>();
            collect(dir, files);
            String base = dir.getCanonicalPath() + File.separator;
            for (File f : files) {
                String name = f.getCanonicalPath().substring(base.length()).replace(File.separatorChar, '/');
                ZipEntry entry = new ZipEntry(f.isDirectory() ? name + "/" : name);
                entry.setTime(315532800000L);
                zip.putNextEntry(entry);
                if (f.isFile()) {
                    zip.write(Files.readAllBytes(f.toPath()));
                }
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File f : children) {
            out.add(f);
            if (f.isDirectory()) {
                collect(f, out);
            }
        }
    }

    private void sendClientVersion(HttpExchange ex) throws IOException {
        File version = new File(server_.getDataDir(), "client/version.txt");
        if (!version.isFile()) {
            sendText(ex, 404, "text/plain; charset=UTF-8", "no client version");
            return;
        }
        File apk = new File(server_.getDataDir(), "client/client.apk");
        String v = new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).trim();
        sendText(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<client version=\""
                + xml(v) + "\" force=\"0\" msg=\"\" size=\"" + (apk.isFile() ? (apk.length() + 1023) / 1024 + "KB" : "")
                + "\"/>\n");
    }

    /**
     * Command PREVIEW: a page becomes its XHTML, an image one preview page, any other file pages of
     * PREVIEW_LINES lines of text; the field "pagenum" (from 1) picks the page.
     */
    private void preview(HttpExchange ex, GatewayServer.Req req, File file, Map<String, String> vars) throws IOException {
        if (file == null || !file.isFile()) {
            sendText(ex, 404, "text/plain; charset=UTF-8", "not found: " + req.fields.get("url"));
            return;
        }
        String type = contentType(file.getName());
        byte[] data = Files.readAllBytes(file.toPath());
        String ext = file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf('.') + 1) : "";
        if (type.startsWith("application/xhtml")) {
            sendPage(ex, req, fill(new String(data, StandardCharsets.UTF_8), vars, true));
        } else if (type.startsWith("image/")) {
            ex.getResponseHeaders().add("filepreview", "totalpage=1;switchtype=1;previewtype=2;datatype=" + ext);
            sendData(ex, req, data, type, null, false);
        } else if (type.startsWith("text/") || type.startsWith("application/json")) {
            String[] lines = new String(data, StandardCharsets.UTF_8).split("\r?\n", -1);
            int pages = Math.max(1, (lines.length + PREVIEW_LINES - 1) / PREVIEW_LINES);
            int page;
            try {
                page = Math.max(1, Math.min(pages, Integer.parseInt(req.fields.getOrDefault("pagenum", "1").trim())));
            } catch (NumberFormatException e) {
                page = 1;
            }
            int from = (page - 1) * PREVIEW_LINES;
            String text = String.join("\n", Arrays.asList(lines).subList(Math.min(from, lines.length),
                    Math.min(from + PREVIEW_LINES, lines.length)));
            ex.getResponseHeaders().add("filepreview", "totalpage=" + pages + ";switchtype=1;previewtype=1;datatype=txt");
            sendText(ex, 200, "text/plain", text);
        } else {
            sendText(ex, 415, "application/octet-stream", "");
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        switch (ext) {
        case "xhtml":
            return "application/xhtml+xml; charset=UTF-8";
        case "xml":
            return "text/xml; charset=UTF-8";
        case "txt":
        case "js":
        case "css":
            return "text/plain; charset=UTF-8";
        case "html":
        case "htm":
            return "text/html; charset=UTF-8";
        case "json":
            return "application/json; charset=UTF-8";
        case "png":
            return "image/png";
        case "jpg":
        case "jpeg":
            return "image/jpeg";
        case "gif":
            return "image/gif";
        case "bmp":
            return "image/bmp";
        case "zip":
            return "application/zip";
        case "apk":
            return "application/vnd.android.package-archive";
        default:
            return "application/octet-stream";
        }
    }

    /** An XHTML page, gzipped (with its original length in "orglen") when the client accepts gzip. */
    private static void sendPage(HttpExchange ex, GatewayServer.Req req, String xhtml) throws IOException {
        byte[] data = xhtml.getBytes(StandardCharsets.UTF_8);
        Headers h = ex.getResponseHeaders();
        h.add("Content-Type", "application/xhtml+xml; charset=UTF-8");
        String accept = req.headers.get("accept-encoding");
        if (accept != null && accept.contains("gzip") && !"PREVIEW".equals(req.cmd)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(data);
            }
            h.add("Content-Encoding", "gzip");
            h.add("orglen", String.valueOf(data.length));
            data = out.toByteArray();
        }
        ex.sendResponseHeaders(200, data.length > 0 ? data.length : -1);
        ex.getResponseBody().write(data);
    }

    private static void sendText(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, data.length > 0 ? data.length : -1);
        ex.getResponseBody().write(data);
    }

    /**
     * Binary data, from the offset of a "Range: bytes=N-" header on (206). A download breaks off after
     * the bytes GatewayServer.cutDownloadsAfter asked for.
     */
    private void sendData(HttpExchange ex, GatewayServer.Req req, byte[] data, String type, String fileName,
            boolean download) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.add("Content-Type", type);
        if (fileName != null) {
            h.add("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }
        h.add("Accept-Ranges", "bytes");
        int from = 0;
        int code = 200;
        String range = req.headers.get("range");
        if (range != null && range.startsWith("bytes=")) {
            try {
                from = Integer.parseInt(range.substring(6, range.indexOf('-')).trim());
            } catch (RuntimeException e) {
                from = 0;
            }
            if (from >= data.length) {
                from = data.length;
                code = 416;
                h.add("Content-Range", "bytes */" + data.length);
            } else if (from > 0) {
                code = 206;
                h.add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
        }
        int length = data.length - from;
        int cut = download ? server_.takeCut() : -1;
        ex.sendResponseHeaders(code, length > 0 ? length : -1);
        OutputStream os = ex.getResponseBody();
        if (cut >= 0 && cut < length) {
            os.write(data, from, cut);
            os.flush();
            return;
        }
        os.write(data, from, length);
    }
}
