/*
 * STAND-IN for the app's server script (the .php at the URL set in Options), which is outside code
 * that can't be had here. A small working replacement written from what UpdateDb and DownloadDB
 * send and expect: it keeps one file per database in a folder, stores the uploaded tags, writes
 * Tags.csv beside the script's path, serves it and deletes it. It listens on 127.0.0.1 only.
 *
 * Start: see README (port, folder, the databases it serves, comma separated).
 */
package serverscript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerScript implements Runnable {
    private final ServerSocket socket;
    private final File folder;
    private final Set<String> databases;

    public ServerScript(int port, File folder, String... databases) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
        this.databases = new HashSet<>(Arrays.asList(databases));
        Thread t = new Thread(this, "server-script");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        ServerScript s = new ServerScript(Integer.parseInt(args[0]), new File(args[1]), args[2].split(","));
        System.out.println("Server script stand-in on http://127.0.0.1:" + s.port() + "/<path>.php, databases " + s.databases);
        Thread.currentThread().join();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client.getInputStream(), client.getOutputStream());
            } catch (Exception e) {
                // next client
            }
        }
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        String[] request = readLine(in).split(" ");
        int length = 0;
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            if (header.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
        }
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(body, n, length - n);
            if (r < 0)
                break;
            n += r;
        }
        String path = URLDecoder.decode(request[1], "UTF-8");
        if (request[0].equals("GET")) {
            File file = new File(folder, path);
            if (path.contains("..") || !file.isFile())
                respond(out, "404 Not Found", new byte[0]);
            else
                respond(out, "200 OK", Files.readAllBytes(file.toPath()));
        } else {
            respond(out, post(path, form(new String(body, StandardCharsets.UTF_8))), new byte[0]);
        }
    }

    private String post(String path, Map<String, String> form) {
        String db = form.get("nomedb");
        if (db == null || !databases.contains(db))
            return "201 DbErr";
        File csv = new File(new File(folder, path).getParentFile(), "Tags.csv");
        try {
            if ("1".equals(form.get("generatecsv"))) {
                writeCsv(db, csv);
            } else if ("1".equals(form.get("deletecsv"))) {
                Files.deleteIfExists(csv.toPath());
            } else if (form.containsKey("idtag")) {
                insert(db, form);
            } else if (!folder.isDirectory() && !folder.mkdirs()) {
                return "201 ServerErr";
            }
        } catch (IOException e) {
            return "201 ServerErr";
        }
        return "201 Connected";
    }

    private static final String[] FIELDS = {"idtag", "contenuto", "timetag", "timeupload", "nomegrid"};

    // one row a line: its fields URL-encoded, separated by tabs, holding the text the user had
    private void insert(String db, Map<String, String> form) throws IOException {
        StringBuilder row = new StringBuilder();
        for (String field : FIELDS) {
            String value = form.get(field) == null ? "" : form.get(field);
            value = value.replace("%27%27", "'").replace("%0a", "\n").replace("%20", " ");
            row.append(row.length() == 0 ? "" : "\t").append(URLEncoder.encode(value, "UTF-8"));
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(dbFile(db), true), StandardCharsets.UTF_8)) {
            w.write(row + "\n");
        }
    }

    // "id","idtag","content","timetag","timeupload","nomegrid", with newline, comma and quote escaped
    private void writeCsv(String db, File csv) throws IOException {
        StringBuilder out = new StringBuilder();
        List<String> rows = dbFile(db).isFile() ? Files.readAllLines(dbFile(db).toPath(), StandardCharsets.UTF_8)
                : java.util.Collections.<String>emptyList();
        int id = 0;
        for (String row : rows) {
            out.append('"').append(++id).append('"');
            for (String field : row.split("\t", -1)) {
                String value = URLDecoder.decode(field, "UTF-8");
                value = value.replace("\n", "%0a").replace(",", "%0v").replace("\"", "%0i");
                out.append(",\"").append(value).append('"');
            }
            out.append('\n');
        }
        csv.getParentFile().mkdirs();
        Files.write(csv.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private File dbFile(String db) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("no folder " + folder);
        return new File(folder, URLEncoder.encode(db, "UTF-8") + ".db");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
            if (c != '\r')
                line.write(c);
        }
        return line.toString("UTF-8");
    }

    private static void respond(OutputStream out, String status, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
                + "\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
