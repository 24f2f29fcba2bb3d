// Stands in for the gateway server that the client sends every remote request to (JDK only).
package server;

import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * A small working gateway on 127.0.0.1: the client's POSTs to "/" are answered by {@link GatewayHandler}
 * from a data folder (apps/&lt;appid&gt;/...) and the server's own state; other paths go to the handlers
 * added with {@link #addHandler}.
 * Tests: {@code GatewayServer s = new GatewayServer(dir); int port = s.start(0); ... s.stop();}
 * By hand: {@code java -cp <classes> server.GatewayServer <data folder> <port>}.
 */
public class GatewayServer {

    /** A request as the gateway received it. */
    public static class Req {
        public String path;
        public String cmd;
        public String appid;
        public String cookie;
        /** Header names in lower case. */
        public Map<String, String> headers = new LinkedHashMap<String, String>();
        /** The body's "key:value" fields in order. */
        public LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        /** Uploaded files: field key → bytes. */
        public Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    }

    private final File dataDir_;
    private final TreeMap<String, HttpHandler> handlers_ = new TreeMap<String, HttpHandler>();
    private final List<Req> requests_ = Collections.synchronizedList(new ArrayList<Req>());
    private final GatewayHandler gateway_;
    private ServerSocket socket_;
    private ExecutorService pool_;
    private volatile int cutAfter_ = -1;

    public GatewayServer(File dataDir) {
        dataDir_ = dataDir;
        gateway_ = new GatewayHandler(this);
        handlers_.put("/", gateway_);
    }

    public File getDataDir() {
        return dataDir_;
    }

    /** Listens on 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        socket_ = new ServerSocket();
        socket_.setReuseAddress(true);
        socket_.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        // push paths
        PushPaths.register(this);
        pool_ = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gateway-stub");
            t.setDaemon(true);
            return t;
        });
        final ServerSocket server = socket_;
        final ExecutorService pool = pool_;
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    try {
                        pool.execute(() -> serve(s));
                    } catch (RejectedExecutionException e) {
                        s.close();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return socket_.getLocalPort();
    }

    public synchronized int getPort() {
        return socket_ != null ? socket_.getLocalPort() : -1;
    }

    public synchronized void stop() {
        PushPaths.stop(this);
        if (socket_ != null) {
            try {
                socket_.close();
            } catch (IOException e) {
                // closing anyway
            }
            socket_ = null;
        }
        if (pool_ != null) {
            pool_.shutdownNow();
            pool_ = null;
        }
    }

    /** Answers the requests whose path starts with pathPrefix (the longest prefix wins). */
    public void addHandler(String pathPrefix, HttpHandler handler) {
        synchronized (handlers_) {
            handlers_.put(pathPrefix, handler);
        }
    }

    private void serve(Socket s) {
        SocketExchange ex = null;
        try {
            s.setSoTimeout(30000);
            ex = new SocketExchange(s);
            String path = ex.getRequestURI().getPath();
            HttpHandler handler = null;
            synchronized (handlers_) {
                for (Map.Entry<String, HttpHandler> e : handlers_.entrySet()) {
                    if (path.startsWith(e.getKey())) {
                        handler = e.getValue();
                    }
                }
            }
            handler.handle(ex);
        } catch (Exception e) {
            System.err.println("gateway stub: " + e);
        } finally {
            if (ex != null) {
                ex.close();
            } else {
                try {
                    s.close();
                } catch (IOException e) {
                    // gone
                }
            }
        }
    }

    void record(Req req) {
        requests_.add(req);
    }

    /** Every gateway request received so far, oldest first. */
    public List<Req> requests() {
        synchronized (requests_) {
            return new ArrayList<Req>(requests_);
        }
    }

    public Req lastRequest() {
        synchronized (requests_) {
            return requests_.isEmpty() ? null : requests_.get(requests_.size() - 1);
        }
    }

    /** The next download answer breaks off after that many bytes of its body. */
    public void cutDownloadsAfter(int bytes) {
        cutAfter_ = bytes;
    }

    /** The pending cut (and clears it), -1 when none. */
    int takeCut() {
        int cut = cutAfter_;
        cutAfter_ = -1;
        return cut;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java server.GatewayServer <data folder> <port>");
            System.exit(2);
        }
        GatewayServer server = new GatewayServer(new File(args[0]));
        int port = server.start(Integer.parseInt(args[1]));
        System.out.println("gateway stand-in on http://127.0.0.1:" + port + "/ serving " + new File(args[0]).getAbsolutePath());
        new java.util.concurrent.CountDownLatch(1).await();
    }
}
