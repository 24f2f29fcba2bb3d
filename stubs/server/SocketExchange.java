// Stands in for the gateway server (part of its small replacement): one HTTP/1.1 exchange on a socket.
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An HttpExchange read from a socket, answered with "Connection: close". Unlike the JDK's server it
 * writes the answer's header names as the client reads them ("Content-Type", "Set-Cookie", "orglen",
 * "pageId"...), since the client looks them up by exact name.
 */
class SocketExchange extends HttpExchange {

    private static final Map<String, String> WIRE_NAMES = new HashMap<String, String>();
    static {
        for (String n : new String[] {"Content-Type", "Content-Length", "Content-Encoding", "Content-Disposition",
                "Content-Range", "Accept-Ranges", "Set-Cookie", "Cache-Control", "Last-Modified", "Location",
                "orglen", "filepreview", "pageId", "cid", "force", "license"}) {
            WIRE_NAMES.put(n.toLowerCase(), n);
        }
    }

    private final Socket socket_;
    private final Headers reqHeaders_ = new Headers();
    private final Headers rspHeaders_ = new Headers();
    private final Map<String, Object> attributes_ = new HashMap<String, Object>();
    private String method_;
    private URI uri_;
    private String protocol_;
    private InputStream body_;
    private OutputStream out_;
    private int code_ = -1;

    SocketExchange(Socket socket) throws IOException {
        socket_ = socket;
        InputStream in = new BufferedInputStream(socket.getInputStream());
        out_ = new BufferedOutputStream(socket.getOutputStream());
        String line = readLine(in);
        if (line == null || line.isEmpty()) {
            throw new IOException("no request");
        }
        String[] parts = line.split(" ");
        method_ = parts[0];
        uri_ = URI.create(parts.length > 1 ? parts[1] : "/");
        protocol_ = parts.length > 2 ? parts[2] : "HTTP/1.0";
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int pos = line.indexOf(':');
            if (pos > 0) {
                reqHeaders_.add(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
            }
        }
        if ("100-continue".equalsIgnoreCase(reqHeaders_.getFirst("Expect"))) {
            out_.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out_.flush();
        }
        // The whole request body is read into memory here, before any handler runs, whereas the
        // JDK's exchange hands out a stream that reads the body from the socket as it is consumed.
        body_ = new ByteArrayInputStream(readBody(in));
    }

    private byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        String length = reqHeaders_.getFirst("Content-Length");
        if (length != null) {
            long left = Long.parseLong(length.trim());
            byte[] b = new byte[8192];
            while (left > 0) {
                int n = in.read(b, 0, (int) Math.min(b.length, left));
                if (n < 0) {
                    break;
                }
                buf.write(b, 0, n);
                left -= n;
            }
        } else if ("chunked".equalsIgnoreCase(reqHeaders_.getFirst("Transfer-Encoding"))) {
            String size;
            while ((size = readLine(in)) != null) {
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi >= 0 ? size.substring(0, semi) : size).trim(), 16);
                if (n == 0) {
                    while ((size = readLine(in)) != null && !size.isEmpty()) {
                        // trailers
                    }
                    break;
                }
                for (int i = 0; i < n; i++) {
                    int c = in.read();
                    if (c < 0) {
                        return buf.toByteArray();
                    }
                    buf.write(c);
                }
                readLine(in);
            }
        }
        return buf.toByteArray();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Override
    public Headers getRequestHeaders() {
        return reqHeaders_;
    }

    @Override
    public Headers getResponseHeaders() {
        return rspHeaders_;
    }

    @Override
    public URI getRequestURI() {
        return uri_;
    }

    @Override
    public String getRequestMethod() {
        return method_;
    }

    @Override
    public HttpContext getHttpContext() {
        // Gives null in this stub, unlike the JDK's exchange, which returns the context the
        // handler was registered under.
        return null;
    }

    @Override
    public void close() {
        try {
            out_.flush();
        } catch (IOException e) {
            // the client has gone
        }
        try {
            socket_.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public InputStream getRequestBody() {
        return body_;
    }

    @Override
    public OutputStream getResponseBody() {
        return out_;
    }

    /** As the JDK's: length > 0 fixed, 0 until the connection closes, -1 no body. */
    @Override
    public void sendResponseHeaders(int rCode, long responseLength) throws IOException {
        // A second call writes a second status line here, whereas the JDK's exchange throws an
        // IOException once the headers have been sent.
        code_ = rCode;
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(rCode).append(' ').append(reason(rCode)).append("\r\n");
        rspHeaders_.remove("Content-Length");
        rspHeaders_.remove("Connection");
        for (Map.Entry<String, List<String>> e : rspHeaders_.entrySet()) {
            String name = WIRE_NAMES.getOrDefault(e.getKey().toLowerCase(), e.getKey());
            for (String v : e.getValue()) {
                sb.append(name).append(": ").append(v).append("\r\n");
            }
        }
        // A length of 0 leaves out Content-Length and adds no chunked encoding, whereas the JDK's
        // server sends such a body with chunked transfer encoding.
        if (responseLength > 0) {
            sb.append("Content-Length: ").append(responseLength).append("\r\n");
        } else if (responseLength < 0) {
            sb.append("Content-Length: 0\r\n");
        }
        sb.append("Connection: close\r\n\r\n");
        out_.write(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String reason(int code) {
        switch (code) {
        case 200:
            return "OK";
        case 206:
            return "Partial Content";
        case 400:
            return "Bad Request";
        case 404:
            return "Not Found";
        case 416:
            return "Range Not Satisfiable";
        default:
            // Codes not listed get a generic reason phrase, "OK" below 400 and "Error" from 400
            // up, instead of the standard phrase the JDK's server writes.
            return code < 400 ? "OK" : "Error";
        }
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) socket_.getRemoteSocketAddress();
    }

    @Override
    public int getResponseCode() {
        return code_;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return (InetSocketAddress) socket_.getLocalSocketAddress();
    }

    @Override
    public String getProtocol() {
        return protocol_;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes_.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes_.put(name, value);
    }

    @Override
    public void setStreams(InputStream i, OutputStream o) {
        if (i != null) {
            body_ = i;
        }
        if (o != null) {
            out_ = o;
        }
    }

    @Override
    public HttpPrincipal getPrincipal() {
        return null;
    }
}
