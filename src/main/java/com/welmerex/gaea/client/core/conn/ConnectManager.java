/*
 * Builds and sends the gateway POSTs for subclasses that implement the abstract event handlers.
 * addHttpHeader computes a request's headers with getHttpHeader and stores them in a static map
 * that every instance shares. addNormalHttpBody or addFileHttpBody builds the body, and requestURL
 * sends it with the stored headers through a route that setRoute picks; getResponse,
 * getHttpReponseHead and getFileName then read the answer. Because the header map is static,
 * addHttpHeader must run before requestURL, and the map that requestURL uses is the last one any
 * manager stored. Transaction ids come from a static counter under the class lock.
 */
package com.welmerex.gaea.client.core.conn;

import android.content.Context;

import com.welmerex.gaea.client.core.event.EventObj;
import com.welmerex.gaea.client.os.Global;
import com.welmerex.gaea.client.os.LinkeHashMap;
import com.welmerex.gaea.client.os.SettingInfo;
import com.welmerex.gaea.client.util.Log;
import com.welmerex.gaea.client.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Base of the connection managers: the HttpClient to the gateway, the request headers and bodies, one
 * POST at a time with its answer, and the transaction ids of requests.
 * A request body is a list of "key:value" fields, each ended by a 0 byte.
 */
public abstract class ConnectManager {

    /**
     * Shared by all instances and changed only in getTransactionId, under the class lock.
     */
    private static short transId_ = 0;
    /** Headers of the next request, built by addHttpHeader. */
    private static HashMap<String, String> reqHeaders_ = new HashMap<String, String>();

    protected int type_;
    protected HttpParams params;
    protected DefaultHttpClient mHttpClient;
    protected HttpPost postMethod;
    protected HttpConnectModule pHttpConnectModule_;
    /**
     * Overwritten by each requestURL and set to null at its start.
     */
    private HttpResponse response_;

    public ConnectManager(int type) {
        type_ = type;
        params = new BasicHttpParams();
        // A 15 s limit to connect, then 30 s without data on the socket.
        HttpConnectionParams.setConnectionTimeout(params, 15000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        // the session cookie goes out only through the Cookie header that addHttpHeader sets
        params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
        // One client per manager; setRoute changes its scheme registry and proxy before each
        // request.
        mHttpClient = new DefaultHttpClient(params);
        pHttpConnectModule_ = HttpConnectModule.getInstance();
    }

    public abstract boolean handleHttpReqEvent(EventObj msg, Context context);

    public abstract boolean handleSubmitReqEvent(EventObj msg, Context context);

    public abstract boolean handleInterruptEvent(EventObj msg);

    public abstract void cancelConnection();

    public abstract void processHttpClientReq(HttpReqInfo httpReqInfo, Context context);

    public abstract void handleExitAppEvent();

    /** A new id for a request, 1..32767 and round again. */
    public static synchronized short getTransactionId() {
        // After 32767 the short wraps to -32768, which resets it to 1, so 0 and negative ids are
        // never returned.
        transId_++;
        if (transId_ <= 0) {
            transId_ = 1;
        }
        return transId_;
    }

    /** Builds the headers of the request that requestURL sends next. */
    public void addHttpHeader(HttpReqInfo httpReqInfo) {
        // The map is built outside the lock; only the reference is swapped under it, so requestURL
        // always reads a complete map.
        HashMap<String, String> headers = getHttpHeader(httpReqInfo);
        synchronized (ConnectManager.class) {
            reqHeaders_ = headers;
        }
    }

    /** The gateway headers of a request: device and user data, cookie, cmd, appid, resume range. */
    public static HashMap<String, String> getHttpHeader(HttpReqInfo httpReqInfo) {
        // A copy, so the base headers from ConnectUtil are left unchanged.
        HashMap<String, String> hashMap = new HashMap<String, String>(ConnectUtil.getHeaderHashMap());
        Global global = Global.getGlobal();
        SettingInfo set = Global.getOaSetInfo();

        // On a model whose name contains "sdk", fixed values replace an empty imsi and msisdn.
        boolean emulator = global.phoneModel_.toLowerCase().contains("sdk");
        String imsi = global.imsi_;
        if ((imsi == null || imsi.length() == 0) && emulator) {
            imsi = "100000000000004";
        }
        // With no settings, the user fields are empty strings.
        String msisdn = set != null ? set.userPhoneNum_ : "";
        if ((msisdn == null || msisdn.length() == 0) && emulator) {
            msisdn = "13000000004";
        }
        String name = set != null ? set.userName_ : "";
        String ec = set != null ? set.ec_ : "";

        hashMap.put("Accept-Encoding", "gzip");
        if (global.setCookie_ != null && global.setCookie_.length() > 0) {
            hashMap.put("Cookie", global.setCookie_);
        }
        hashMap.put("imsi", imsi != null ? imsi : "");
        // The UTF-8 bytes are carried one byte per header character, e.g. a two-byte character
        // becomes two characters.
        hashMap.put("msisdn", latin1(msisdn));
        if (name != null && name.length() > 0) {
            // Headers starting with $ carry Base64 values; an empty name still sends a plain empty
            // "name" header, while an empty ec sends nothing.
            hashMap.put("$name", Utils.base64Encode(name));
        } else {
            hashMap.put("name", "");
        }
        if (ec != null && ec.length() > 0) {
            hashMap.put("$ec", Utils.base64Encode(ec));
        }
        if (httpReqInfo.pushidentifier_ != null && httpReqInfo.pushidentifier_.length() > 0) {
            hashMap.put("pushidentifier", httpReqInfo.pushidentifier_);
        }
        // Commands without a name get no cmd header.
        String cmd = getCmdName(httpReqInfo.command_);
        if (cmd != null) {
            hashMap.put("cmd", cmd);
        }
        hashMap.put("appid", httpReqInfo.appid_ != null ? httpReqInfo.appid_ : "");

        // an ajax request carries the script's own headers
        if (httpReqInfo.command_ == 8 && httpReqInfo.pEvent_ instanceof Map) {
            // Entries with a null key or value are skipped; the rest override any computed header
            // of the same name.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) httpReqInfo.pEvent_).entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    hashMap.put(e.getKey().toString(), e.getValue().toString());
                }
            }
        }
        // The request's own headers go in after all computed ones and override them.
        hashMap.putAll(httpReqInfo.headers);

        // Range is put last, so it wins over a Range given in httpReqInfo.headers.
        String range = getResumeRange(httpReqInfo);
        if (range != null) {
            hashMap.put("Range", range);
        }
        return hashMap;
    }

    private static String latin1(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Both charsets are required on every Java platform, so the fallback is reached only
            // if one were missing.
            return new String(value.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String getCmdName(int command) {
        // Several commands share URLREQ; a command not listed (e.g. 1 or 11) returns null.
        switch (command) {
        case 2:
            return "APPDOWNLOAD";
        case 3:
            return "SRVREQ";
        case 4:
            return "CLIENTDOWNLOAD";
        case 5:
        case 6:
        case 10:
        case 12:
            return "URLREQ";
        case 7:
            return "FORMSUBMIT";
        case 8:
            return "AJAX";
        case 9:
            return "DOWNLOAD";
        case 16:
            return "PREVIEW";
        default:
            return null;
        }
    }

    /**
     * "bytes=N-" when a download of command 2, 4 or 9 was interrupted before: N is the length of its cache
     * file, which ForeGroundConnectManager appends the rest to. The keys and files are those it uses.
     */
    private static String getResumeRange(HttpReqInfo info) {
        SettingInfo set = Global.getOaSetInfo();
        String urlKey;
        String type;
        String cachePath;
        if (info.command_ == 2 && set != null) {
            // For the database lookup the key is used as built; the cache file name is the MD5 of
            // its lower-cased form.
            urlKey = set.ip_ + '_' + set.port_ + info.hashMap_.getValueByKey("appid") + '_' + info.appVersion_;
            type = "2";
            cachePath = EventObj.DOWNLOAD_CACHE_APPDIR + Utils.md5(urlKey.toLowerCase()) + ".zip";
        } else if (info.command_ == 4 && set != null) {
            urlKey = set.ip_ + '_' + set.port_ + "gaeaclientdownload" + '_' + info.serverVersion_;
            type = "1";
            cachePath = EventObj.DOWNLOAD_CACHE_CLIENTDIR + Utils.md5(urlKey.toLowerCase()) + ".zip";
        } else if (info.command_ == 9 && info.isOpenFile && info.formData_.getValueByKey("url") != null) {
            urlKey = info.formData_.getValueByKey("url");
            type = "0";
            cachePath = EventObj.DOWNLOAD_CACHE_NORMALDIR + Utils.md5(urlKey.toLowerCase()) + ".data";
        } else {
            return null;
        }
        File file = new File(cachePath);
        // Both a non-empty cache file and a database record are needed; otherwise the whole file
        // is fetched again. A 1048576-byte cache file gives "bytes=1048576-".
        if (file.length() > 0 && DownLoadConnectManager.getInstance().getCacheFile(urlKey, type) != null) {
            return "bytes=" + file.length() + "-";
        }
        return null;
    }

    /** The body of a request without files: the formData_ fields, then the other hashMap_ fields, then pData_. */
    public static ByteArrayEntity addNormalHttpBody(HttpReqInfo httpReqInfo, Context context) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // On an IOException the bytes written so far still form the body.
            writeFields(out, httpReqInfo);
        } catch (IOException e) {
            Log.e("ConnectManager.addNormalHttpBody: " + e.getMessage());
        }
        return new ByteArrayEntity(out.toByteArray());
    }

    /**
     * The body of a form with files, in data/tmp/upload.dat: the fields as addNormalHttpBody writes them,
     * then for each file field "$file:key:filename|length", a 0 byte and the file's bytes.
     */
    public static FileEntity addFileHttpBody(HttpReqInfo httpReqInfo, Context context) {
        // One fixed file, so each call overwrites the previous upload body; mkdirs makes sure
        // data/tmp exists.
        File body = new File(Global.getFileRootPath() + "data/tmp/upload.dat");
        body.getParentFile().mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(body);
            writeFields(out, httpReqInfo);
            LinkeHashMap files = httpReqInfo.specialFormData_;
            byte[] buf = new byte[4096];
            for (int i = 0; i < files.size(); i++) {
                // A null path becomes "", which is no file, so the field is written with length 0
                // and no bytes follow.
                File file = new File(files.getValue(i) != null ? files.getValue(i) : "");
                long length = file.isFile() ? file.length() : 0;
                // E.g. key "photo" and /sdcard/a.jpg of 2048 bytes give "$file:photo:a.jpg|2048",
                // a 0 byte, then the 2048 bytes with no 0 byte after them; the length marks where
                // the next field begins.
                writeField(out, "$file", files.getKey(i) + ":" + file.getName() + "|" + length);
                if (length > 0) {
                    InputStream in = new FileInputStream(file);
                    try {
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (IOException e) {
            Log.e("ConnectManager.addFileHttpBody: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("ConnectManager.addFileHttpBody: " + e.getMessage());
                }
            }
        }
        // Returned even after an error, so the file may hold only part of the body.
        return new FileEntity(body);
    }

    private static void writeFields(OutputStream out, HttpReqInfo info) throws IOException {
        LinkeHashMap form = info.formData_;
        // formData_ fields are written in their insertion order.
        for (int i = 0; i < form.size(); i++) {
            writeField(out, form.getKey(i), form.getValue(i));
        }
        LinkeHashMap extra = info.hashMap_;
        for (int i = 0; i < extra.size(); i++) {
            // A key that is in both maps is written once, with the formData_ value.
            if (!form.containsKey(extra.getKey(i))) {
                writeField(out, extra.getKey(i), extra.getValue(i));
            }
        }
        // pData_ is written raw, followed by a 0 byte like the fields.
        if (info.pData_ != null) {
            out.write(info.pData_);
            out.write(0);
        }
    }

    private static void writeField(OutputStream out, String key, String value) throws IOException {
        // E.g. key "url" with a null value writes "url:" and a 0 byte.
        out.write((key + ":" + (value != null ? value : "")).getBytes("UTF-8"));
        out.write(0);
    }

    /**
     * POSTs body to url with the headers of addHttpHeader (and extraHeaders), through the settings' proxy.
     * Returns 0 when an answer came (getResponse), -2 when the request was cancelled, -1 when the first
     * try failed; a failure of the retry (firstTry false) is thrown.
     */
    public int requestURL(String method, String url, HashMap<String, String> extraHeaders, AbstractHttpEntity body,
            boolean firstTry) throws IOException {
        // Cleared first, so a failed call never leaves an older answer in getResponse.
        response_ = null;
        // A missing url is reported like a cancelled request.
        if (url == null || url.length() == 0) {
            return -2;
        }
        // Frees the previous request's connection before the same client is used again.
        if (postMethod != null) {
            postMethod.releaseConnection();
        }
        DefaultHttpClient client = mHttpClient;
        setRoute(client, url);
        HttpPost post = new HttpPost(url);
        postMethod = post;
        HashMap<String, String> headers;
        synchronized (ConnectManager.class) {
            // Only the reference is read under the lock; addHttpHeader swaps whole maps and never
            // edits a map in place.
            headers = reqHeaders_;
        }
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getValue() != null) {
                // addHeader is used for the stored headers; extraHeaders use setHeader, which
                // replaces stored headers of the same name.
                post.addHeader(e.getKey(), e.getValue());
            }
        }
        if (extraHeaders != null) {
            for (Map.Entry<String, String> e : extraHeaders.entrySet()) {
                post.setHeader(e.getKey(), e.getValue());
            }
        }
        if (body != null) {
            post.setEntity(body);
        }
        try {
            response_ = client.execute(post);
            return 0;
        } catch (IOException e) {
            Log.e("ConnectManager.requestURL: " + e);
            // An aborted request gives -2 whatever firstTry is, so a cancel is never retried.
            if (post.isAborted()) {
                return -2;
            }
            if (firstTry) {
                return -1;
            }
            throw e;
        }
    }

    private void setRoute(DefaultHttpClient client, String url) {
        SettingInfo set = Global.getOaSetInfo();
        // HTTPS registers the scheme on sslPort_, with 443 as the default passed to parseToInt,
        // and never uses the proxy.
        if (url.startsWith("https://")) {
            int port = Utils.parseToInt(set != null ? set.sslPort_ : null, 443);
            client.getConnectionManager().getSchemeRegistry()
                    .register(new Scheme("https", SSLSocketFactory.getSocketFactory(), port));
            client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        } else if (set != null && set.proxyenable && set.proxyip != null && set.proxyip.length() > 0) {
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                    new HttpHost(set.proxyip, set.proxyport, "http"));
        } else {
            client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }
    }

    /** The answer of the last requestURL, null when there is none. */
    public HttpResponse getResponse() {
        return response_;
    }

    /** The answer's headers by name; of a repeated name the last value is kept. */
    public HashMap<String, String> getHttpReponseHead(HttpResponse response) {
        HashMap<String, String> hm = new HashMap<String, String>();
        org.apache.http.Header[] headers = response.getAllHeaders();
        for (int i = 0; i < headers.length; i++) {
            // Names keep the server's case, and getFileName looks up exactly
            // "Content-Disposition".
            hm.put(headers[i].getName(), headers[i].getValue());
        }
        return hm;
    }

    /**
     * The name of a downloaded file: the Content-Disposition filename, else downloadFilename (unless it is
     * "TEMP.DATA"), else a name from the time. Command 9 gets the bare name (put under the open cache),
     * command 5 its own path unchanged, the others a file under data/tmp/.
     */
    public String getFileName(HashMap<String, String> rspHeaders, String downloadFilename, int command) {
        // Command 5 skips the header and uses the given path as it is.
        if (command == 5 && downloadFilename != null && downloadFilename.length() > 0) {
            return downloadFilename;
        }
        String name = null;
        String disposition = rspHeaders.get("Content-Disposition");
        if (disposition != null) {
            // The search ignores case. E.g. attachment; FileName="a b.pdf"; size=9 gives "\"a
            // b.pdf\"; size=9", is cut at ';' and unquoted to "a b.pdf".
            int pos = disposition.toLowerCase().indexOf("filename=");
            if (pos >= 0) {
                name = disposition.substring(pos + 9).trim();
                int end = name.indexOf(';');
                if (end >= 0) {
                    name = name.substring(0, end).trim();
                }
                name = name.replace("\"", "");
            }
        }
        if ((name == null || name.length() == 0) && downloadFilename != null && !"TEMP.DATA".equals(downloadFilename)) {
            name = downloadFilename;
        }
        if (name != null) {
            // Drops any directory part: "x/../y\\a.txt" gives "a.txt"; a name without separators
            // stays as it is because -1 + 1 is 0.
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        }
        // "." and ".." are replaced too, so the result names a file inside data/tmp rather than
        // the folder or its parent.
        if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
            name = "download_" + System.currentTimeMillis();
        }
        if (command == 9) {
            return name;
        }
        return Global.getFileRootPath() + "data/tmp/" + name;
    }
}
