/*
 * Stand-in for the backup server the phone program talks to (not the real service): a small HTTP
 * server on 127.0.0.1 that speaks the client's protocol and answers from its own data folder.
 *
 * Data folder (setting --data, default "server"):
 *   accounts.txt        one account a line: number:password[:blocked|roaming] ('#' starts a comment)
 *   agreement.txt       the agreement a new account accepts (document key 10)
 *   pages/<key>-<n>.txt text page n of document <key> (key 11: tariffs and terms of use)
 *   help.txt            the help text (help-<topic>.txt for another topic)
 *   users/<number>/     what the server keeps per account: profile.txt (agreed, item types, media,
 *                       the last id and transaction), items/<id>.txt (each contact, event or to-do
 *                       as the item text it was sent in, a media file as its "#=File" record),
 *                       files/<id> (the bytes of each media file), held.txt (the ids the phone holds),
 *                       tid-<tid>.txt (the ids a restore transaction sends)
 *
 * Every reply carries the marker #WL_VALID_RESPONSE#; requests are POST, form-encoded.
 */
package backupserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BackupServer implements HttpHandler {

    public static final String OK = "#WL_VALID_RESPONSE#";
    static final String CRLF = "\r\n";

    /** Space each account has on the server, in bytes. */
    static final long QUOTA = 50L * 1024 * 1024;

    final File data;
    private HttpServer http;

    public BackupServer(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        String dir = "server";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                dir = args[i + 1];
            }
        }
        new BackupServer(new File(dir)).start(port);
        System.out.println("Backup server stand-in on 127.0.0.1:" + port + ", data in " + dir);
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> p = type != null && type.startsWith("multipart/")
                ? parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()))
                : parseForm(body);
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            int dot = name.indexOf('.');
            if (dot >= 0) {
                name = name.substring(0, dot);
            }
            log(name + " " + p.keySet() + " " + (p.get("file") != null && p.get("file").length() > 200 ? "" : p));
            Account a = account(p.get("mobile"), p.get("password"));
            if (name.equals("file") && a != null && new File(a.dir, "files/" + p.get("id")).exists()) {
                reply = java.nio.file.Files.readAllBytes(new File(a.dir, "files/" + p.get("id")).toPath());
            } else {
                reply = answer(name, p).getBytes("UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = ("error " + e).getBytes("UTF-8");
            ex.sendResponseHeaders(500, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** The reply body of one request. */
    String answer(String name, Map<String, String> p) throws IOException {
        Account a = account(p.get("mobile"), p.get("password"));
        if (name.equals("command")) {
            int cmd = Integer.parseInt(p.get("cmdID"));
            if (cmd == 1) {
                if (a != null && "1".equals(p.get("firstTry"))) {
                    // a new install of the program holds none of the account's items
                    a.write("held", new java.util.ArrayList<String>());
                }
                return status(a);
            }
            if (a == null || a.blocked) {
                return status(a);
            }
            if (cmd == 2) {
                int types = Integer.parseInt(p.get("bpm"));
                a.profile.setProperty("itemTypes", "" + types);
                if ((types & 448) != 0) {
                    a.profile.setProperty("media", "1");
                }
                a.save();
                return OK;
            }
            if (cmd == 4) {
                if ("1".equals(p.get("agreeonly"))) {
                    a.profile.setProperty("agreed", "1");
                    a.save();
                    return status(a);
                }
                if ("10".equals(p.get("key"))) {
                    return OK + CRLF + read(new File(data, "agreement.txt"));
                }
                return page(p.get("key"), parse(p.get("page"), 1));
            }
            return "unknown command " + cmd;
        }
        if (a == null) {
            return status(null);
        }
        if (name.equals("upload") && p.containsKey("path")) {
            return uploadFile(a, p.get("path"), p.get("file"), p.get("type"));
        }
        if (name.equals("upload")) {
            return upload(a, p.get("file"));
        }
        if (name.equals("file")) {
            return "#WL_INVALID_FILE#";
        }
        if (name.equals("check")) {
            return check(a, p.get("ids"));
        }
        if (name.equals("sync")) {
            return sync(a, p.get("tid"), parse(p.get("part"), 1), parse(p.get("heap"), 20000),
                Long.parseLong(p.get("structtype")), p.get("luids"));
        }
        if (name.equals("closeTrans")) {
            a.hold(a.list("tid-" + p.get("tid")), p.get("luids"));
            new File(a.dir, "tid-" + p.get("tid") + ".txt").delete();
            return OK;
        }
        if (name.equals("help")) {
            String topic = p.get("key");
            File f = new File(data, topic == null || topic.length() == 0 ? "help.txt" : "help-" + topic + ".txt");
            return OK + CRLF + (f.exists() ? read(f) : "No help on this topic.");
        }
        return "unknown request " + name;
    }

    /**
     * The check-user reply: status bits (1 OK, 2 must accept the agreement, 4 blocked, 32 roaming,
     * 128 login failed), the service level (2 with the media subscription) and the free space.
     */
    String status(Account a) {
        if (a == null) {
            return OK + CRLF + "128=0";
        }
        if (a.blocked) {
            return OK + CRLF + "4=0";
        }
        int bits = "1".equals(a.profile.getProperty("agreed")) ? 1 : 2;
        if (a.roaming) {
            bits |= 32;
        }
        int level = "1".equals(a.profile.getProperty("media")) ? 2 : 1;
        return OK + CRLF + bits + "=" + level + CRLF + "FS=" + (QUOTA - a.used());
    }

    /** Item type of a record: 1 contact, 2 event, 4 to-do; a file by its name: 64 image, 128 audio, 256 video. */
    static int typeOf(String text) {
        String header = text.indexOf(CRLF) < 0 ? text : text.substring(0, text.indexOf(CRLF));
        if (header.equals("#=File")) {
            String fn = value(java.util.Arrays.asList(text.split(CRLF)), "FN").toLowerCase();
            String ext = fn.substring(fn.lastIndexOf('.') + 1);
            return (".avi.3gp.ogg.").indexOf("." + ext + ".") >= 0 ? 256
                : (".mid.midi.mp3.wav.amr.").indexOf("." + ext + ".") >= 0 ? 128 : 64;
        }
        return header.equals("#=Contact") ? 1 : header.equals("#=Meeting") ? 2 : header.equals("#=Task") ? 4 : 0;
    }

    /**
     * A media file sent on its own (multipart: its phone path and its bytes): kept under an id of
     * its own, the same id again for the same path. The reply is the id and the free space.
     */
    String uploadFile(Account a, String path, String bytes, String contentType) throws IOException {
        String id = null;
        File[] items = new File(a.dir, "items").listFiles();
        for (int i = 0; items != null && i < items.length && id == null; i++) {
            if (read(items[i]).indexOf(CRLF + "UI=efs|" + path + CRLF) != -1) {
                id = items[i].getName().replace(".txt", "");
            }
        }
        if (id == null) {
            id = "F" + a.next("lastId");
        }
        byte[] data = bytes.getBytes("ISO-8859-1");
        new File(a.dir, "files").mkdirs();
        new File(a.dir, "items").mkdirs();
        java.nio.file.Files.write(new File(a.dir, "files/" + id).toPath(), data);
        int slash = path.lastIndexOf('/') + 1;
        write(new File(a.dir, "items/" + id + ".txt"), "#=File" + CRLF + "UI=efs|" + path + CRLF + "FN="
            + path.substring(slash) + CRLF + "FP=" + path.substring(0, slash) + CRLF + "MT=" + contentType + CRLF
            + "FS=" + data.length + CRLF);
        java.util.List<String> held = a.list("held");
        if (!held.contains(id)) {
            held.add(id);
        }
        a.write("held", held);
        a.save();
        return OK + CRLF + id + CRLF + "FS=" + (QUOTA - a.used());
    }

    /**
     * An uploaded item list: each record adds ($A=1, a new server id), updates (2) or deletes (3)
     * an item. The reply gives the new ids after "-IDS-", a "<type>:<UI>=<id>" line each.
     */
    String upload(Account a, String list) throws IOException {
        StringBuilder ids = new StringBuilder();
        java.util.List<String> held = a.list("held");
        for (java.util.List<String> rec : records(list)) {
            String id = value(rec, "ID");
            int action = parse(value(rec, "$A"), 0);
            if (action == 1) {
                id = "S" + a.next("lastId");
                ids.append(ids.length() == 0 ? CRLF + "-IDS-" : CRLF).append(typeOf(rec.get(0))).append(':')
                    .append(value(rec, "UI")).append('=').append(id);
            }
            File f = new File(a.dir, "items/" + id + ".txt");
            if (action == 3) {
                f.delete();
                held.remove(id);
            } else if (action == 1 || action == 2) {
                StringBuilder text = new StringBuilder();
                for (String line : rec) {
                    String key = line.substring(0, Math.max(0, line.indexOf('=')));
                    if (!key.equals("$A") && !key.equals("ID") && !key.equals("IF") && !key.equals("$D")) {
                        // a value's line breaks are kept as the escapes the client decodes in /sync replies
                        text.append(line.replace("\r", "%0D").replace("\n", "%0A")).append(CRLF);
                    }
                }
                f.getParentFile().mkdirs();
                write(f, text.toString());
                if (!held.contains(id)) {
                    held.add(id);
                }
            }
        }
        a.write("held", held);
        a.save();
        return OK + CRLF + "7" + ids;
    }

    /**
     * Start of a download: the items the phone asks for (ids) and those it does not hold yet. 7 is
     * "nothing to send"; otherwise a transaction id.
     */
    String check(Account a, String ids) throws IOException {
        java.util.List<String> wanted = new java.util.ArrayList<String>();
        java.util.List<String> held = a.list("held");
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            if (new File(a.dir, "items/" + id.trim() + ".txt").exists()) {
                wanted.add(id.trim());
            }
        }
        File[] items = new File(a.dir, "items").listFiles();
        for (int i = 0; items != null && i < items.length; i++) {
            String id = items[i].getName().replace(".txt", "");
            if (!held.contains(id) && !wanted.contains(id)) {
                wanted.add(id);
            }
        }
        if (wanted.isEmpty()) {
            return OK + CRLF + "7";
        }
        String tid = "T" + a.next("lastTid");
        a.write("tid-" + tid, wanted);
        a.save();
        return OK + CRLF + "1" + CRLF + tid;
    }

    /**
     * Part n of a download: the wanted items of the types asked for (structtype: bit 8 of the
     * type's 4-bit group), in parts of at most heap bytes; "<part>=<parts>" comes first.
     */
    String sync(Account a, String tid, int part, int heap, long types, String refused) throws IOException {
        java.util.List<String> parts = new java.util.ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        java.util.List<String> sent = new java.util.ArrayList<String>();
        for (String id : a.list("tid-" + tid)) {
            String text = read(new File(a.dir, "items/" + id + ".txt"));
            int type = typeOf(text);
            int shift = Integer.numberOfTrailingZeros(type) * 4;
            if (((types >> shift) & 8) == 0) {
                continue;
            }
            int eol = text.indexOf(CRLF) + CRLF.length();
            String rec = text.substring(0, eol) + "$A=1" + CRLF + "ID=" + id + CRLF + text.substring(eol);
            if (cur.length() > 0 && cur.length() + rec.length() > heap) {
                parts.add(cur.toString());
                cur = new StringBuilder();
            }
            cur.append(rec);
            sent.add(id);
        }
        parts.add(cur.toString());
        // the ids not of the types asked for are not sent: the transaction keeps only those sent
        a.write("tid-" + tid, sent);
        part = Math.max(1, Math.min(part, parts.size()));
        return OK + CRLF + part + "=" + parts.size() + CRLF + parts.get(part - 1);
    }

    /**
     * The records of an item list: its header line ("#=Contact", ...), then its "name[:n]=value" lines. A line
     * that does not start like one is the next line of the value before it (the client sends line breaks raw).
     */
    static java.util.List<java.util.List<String>> records(String list) {
        java.util.List<java.util.List<String>> recs = new java.util.ArrayList<java.util.List<String>>();
        java.util.List<String> cur = null;
        for (String raw : (list == null ? "" : list).split("\\r?\\n")) {
            String line = raw.trim();
            if (line.startsWith("#=")) {
                cur = new java.util.ArrayList<String>();
                recs.add(cur);
            }
            if (cur == null || line.startsWith("--VItmLst_")) {
                continue;
            }
            if (line.substring(0, Math.max(0, line.indexOf('='))).matches("#|\\$?[A-Z]+|[0-9]+(-[0-9]+)?:[0-9]+")) {
                cur.add(line);
            } else {
                cur.set(cur.size() - 1, cur.get(cur.size() - 1) + "\n" + raw);
            }
        }
        return recs;
    }

    /** The value of the first "key=value" line of a record, "" when it has none. */
    static String value(java.util.List<String> rec, String key) {
        for (String line : rec) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return "";
    }

    /** Page n of a document, with the paging marks the client reads. */
    String page(String key, int n) throws IOException {
        int count = 0;
        while (new File(data, "pages/" + key + "-" + (count + 1) + ".txt").exists()) {
            count++;
        }
        if (count == 0) {
            return OK + CRLF + "1/1" + CRLF + "No text.";
        }
        n = Math.max(1, Math.min(n, count));
        StringBuilder s = new StringBuilder(OK + CRLF + n + "/" + count + CRLF);
        s.append(read(new File(data, "pages/" + key + "-" + n + ".txt")).trim()).append(CRLF);
        if (n > 1) {
            s.append("#Prev#").append(CRLF);
        }
        if (n < count) {
            s.append("#Next#").append(CRLF);
        }
        return s.toString();
    }

    /** The account of this number and password, or null. */
    Account account(String number, String password) throws IOException {
        File f = new File(data, "accounts.txt");
        if (number == null || !f.exists()) {
            return null;
        }
        for (String line : read(f).split("\r?\n")) {
            String[] a = line.trim().split(":");
            if (a.length >= 2 && !a[0].startsWith("#") && a[0].equals(number) && a[1].equals(password)) {
                return new Account(number, a.length > 2 ? a[2] : "");
            }
        }
        return null;
    }

    /** One account and the state the server keeps for it. */
    class Account {
        final File dir;
        final boolean blocked, roaming;
        final Properties profile = new Properties();

        Account(String number, String state) throws IOException {
            dir = new File(data, "users/" + number);
            blocked = state.equals("blocked");
            roaming = state.equals("roaming");
            File f = new File(dir, "profile.txt");
            if (f.exists()) {
                InputStream in = new FileInputStream(f);
                profile.load(in);
                in.close();
            }
        }

        void save() throws IOException {
            dir.mkdirs();
            OutputStream out = new FileOutputStream(new File(dir, "profile.txt"));
            profile.store(out, null);
            out.close();
        }

        /** Bytes the account's stored items and files take. */
        long used() {
            return size(new File(dir, "items")) + size(new File(dir, "files"));
        }

        /** Next value of a counter of the profile. */
        int next(String counter) {
            int n = parse(profile.getProperty(counter, "0"), 0) + 1;
            profile.setProperty(counter, "" + n);
            return n;
        }

        /** A list of ids kept in a file of the account (empty when there is none). */
        java.util.List<String> list(String name) throws IOException {
            java.util.List<String> l = new java.util.ArrayList<String>();
            File f = new File(dir, name + ".txt");
            if (f.exists()) {
                for (String id : read(f).split("\r?\n")) {
                    if (id.trim().length() > 0) {
                        l.add(id.trim());
                    }
                }
            }
            return l;
        }

        void write(String name, java.util.List<String> ids) throws IOException {
            StringBuilder s = new StringBuilder();
            for (String id : ids) {
                s.append(id).append('\n');
            }
            dir.mkdirs();
            BackupServer.write(new File(dir, name + ".txt"), s.toString());
        }

        /** The phone holds the sent ids now, but those it refused (luids "<id>[:<reason>]"). */
        void hold(java.util.List<String> sent, String refused) throws IOException {
            java.util.List<String> held = list("held");
            for (String id : refused == null ? new String[0] : refused.split(",")) {
                sent.remove(id.split(":")[0].trim());
            }
            for (String id : sent) {
                if (!held.contains(id)) {
                    held.add(id);
                }
            }
            write("held", held);
        }
    }

    static long size(File f) {
        if (f.isFile()) {
            return f.length();
        }
        long n = 0;
        File[] list = f.listFiles();
        for (int i = 0; list != null && i < list.length; i++) {
            n += size(list[i]);
        }
        return n;
    }

    static int parse(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    /**
     * A multipart body: each part's name and its URL-encoded value; a file part's bytes are kept
     * as ISO-8859-1 text under its name, its content type under "type".
     */
    static Map<String, String> parseMultipart(byte[] body, String boundary) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        String all = new String(body, "ISO-8859-1");
        String delimiter = "--" + boundary;
        int at = all.indexOf(delimiter);
        while (at != -1) {
            int start = at + delimiter.length();
            int next = all.indexOf(CRLF + delimiter, start);
            if (next == -1 || all.startsWith("--", start)) {
                break;
            }
            String part = all.substring(start + CRLF.length(), next);
            int headersEnd = part.indexOf(CRLF + CRLF);
            String headers = part.substring(0, headersEnd);
            String content = part.substring(headersEnd + 2 * CRLF.length());
            int n = headers.indexOf("name=\"") + "name=\"".length();
            String name = headers.substring(n, headers.indexOf('"', n));
            if (headers.indexOf("filename=") != -1) {
                p.put(name, content);
                int t = headers.indexOf("Content-Type:");
                p.put("type", t == -1 ? "" : headers.substring(t + "Content-Type:".length()).trim());
            } else {
                p.put(name, URLDecoder.decode(content, "UTF-8"));
            }
            at = next + CRLF.length();
        }
        return p;
    }

    static Map<String, String> parseForm(byte[] body) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : new String(body, "ISO-8859-1").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return p;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    static String read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    static void write(File f, String text) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    static void log(String s) {
        System.out.println("[server] " + s);
    }
}
