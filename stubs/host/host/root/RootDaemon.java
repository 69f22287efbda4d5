/*
 * Stand-in for the phone's root command daemon, which runs shell commands with root rights for
 * the app (galdevio's NAC transport). It listens where the app's TcpNacSocket connects,
 * 127.0.0.1:30001, and speaks the line protocol of the app's NacSocket: the client greets with
 * "NAC HELLO", the daemon answers "NAC READY"; then every line is one shell command, run in
 * order, each connection with its own working directory. The daemon speaks only when it has
 * something to say (output, an error, or the end): its first line of a connection is "Shell
 * Command Started"; the command echo "SHELL COMMAND END" is answered with that text and "Shell
 * Command Finished". A line "<script file> &" runs the script's lines the same
 * way in the background. Output not redirected goes back to the client as lines, errors as
 * "sh: ..." lines.
 *
 * It is no shell: it does the file work of the commands the app sends, inside the test's
 * folders only. A path inside one of the shared folders it was given (the app's own folders) is
 * used as it is; any other path of the phone (/data/data/<package>, ...) lies inside the device
 * folder it was given, so "/data/data/x" is "<device>/data/data/x". The commands:
 * - cd DIR; echo TEXT ("$?" is the exit status of the command before: 0, or 1 when it failed);
 *   id; "CMD > FILE" (write the command's output to FILE);
 * - [.../busybox] tar cf|cpf ARCHIVE [--exclude PATH]... PATH... (ustar, files and folders);
 * - [.../busybox] tar xf|xpf ARCHIVE [-C DIR] [MEMBER...];
 * - [.../busybox] gzip FILE (FILE.gz replaces FILE) and gzip -d FILE.gz;
 * - [.../busybox] chown [-R] OWNER PATH...: checks the paths, owners are not kept;
 * - chmod MODE PATH: sets the owner's and others' read, write and execute bits it can;
 * - kill -9 PID: accepted, as there is no process to end.
 */
package host.root;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class RootDaemon {

    public static final int PORT = 30001;

    private final File device;
    private final List<String> shared = new CopyOnWriteArrayList<String>();
    private ServerSocket server;
    private volatile boolean running;

    /**
     * A daemon whose phone file system is the device folder, except for the shared folders, which
     * it uses where they are.
     */
    public RootDaemon(File device, File... sharedFolders) throws IOException {
        this.device = device.getCanonicalFile();
        for (File root : sharedFolders) {
            shared.add(root.getCanonicalPath());
        }
    }

    /** Uses these folders where they are too (the app's folders of a later test). */
    public void share(File... folders) throws IOException {
        for (File root : folders) {
            String path = root.getCanonicalPath();
            if (!shared.contains(path)) {
                shared.add(path);
            }
        }
    }

    /** Where a path of the phone lies for the daemon. */
    public File fileOf(String phonePath) {
        String phone = normalize(phonePath);
        for (String root : shared) {
            if (phone.equals(root) || phone.startsWith(root + "/")) {
                return new File(phone);
            }
        }
        return new File(device, phone);
    }

    private static String normalize(String absolute) {
        String n = java.nio.file.Paths.get(absolute).normalize().toString();
        return n.isEmpty() ? "/" : n;
    }

    public RootDaemon start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        running = true;
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        final Socket client = server.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "root-daemon-client");
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "root-daemon");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() throws IOException {
        running = false;
        if (server != null) {
            server.close();
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true);
            String hello = in.readLine();
            if (hello == null || !hello.trim().equals("NAC HELLO")) {
                client.close();
                return;
            }
            out.println("NAC READY");
            Session session = new Session(new Answers(out));
            for (String line; (line = in.readLine()) != null;) {
                session.runLine(line);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    /** The lines a connection gets back, the first of them preceded by the start line. */
    private static final class Answers {
        private final PrintWriter out;
        private boolean started;

        Answers(PrintWriter out) {
            this.out = out;
        }

        synchronized void println(Object line) {
            if (!started) {
                out.println("Shell Command Started");
                started = true;
            }
            out.println(line);
        }
    }

    /** One shell session: its working directory and where its answers go. */
    private final class Session {
        private final Answers client;
        /** The working directory, as a path of the phone. */
        private String cwd = "/";
        /** The exit status of the last command, for "$?". */
        private int status;

        Session(Answers client) {
            this.client = client;
        }

        void runLine(String line) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                return;
            }
            List<String> words;
            try {
                words = split(trimmed);
            } catch (IllegalArgumentException e) {
                client.println("sh: " + e.getMessage());
                status = 1;
                return;
            }
            if (words.size() == 2 && words.get(1).equals("&")) {
                final File script = resolveQuietly(words.get(0));
                if (script != null && script.isFile()) {
                    final Session background = new Session(client);
                    background.cwd = cwd;
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            background.runScript(script);
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                    return;
                }
            }
            String redirect = null;
            int gt = words.indexOf(">");
            if (gt >= 0) {
                if (gt != words.size() - 2) {
                    client.println("sh: bad redirection");
                    status = 1;
                    return;
                }
                redirect = words.get(gt + 1);
                words = new ArrayList<String>(words.subList(0, gt));
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            PrintWriter stdout = new PrintWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8), true);
            try {
                run(words, stdout);
                status = 0;
            } catch (CommandException e) {
                client.println("sh: " + e.getMessage());
                status = 1;
            } catch (IOException e) {
                client.println("sh: " + e.getMessage());
                status = 1;
            }
            stdout.flush();
            try {
                if (redirect != null) {
                    File target = resolve(redirect);
                    OutputStream file = new FileOutputStream(target);
                    try {
                        output.writeTo(file);
                    } finally {
                        file.close();
                    }
                } else if (output.size() > 0) {
                    for (String l : new String(output.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                        client.println(l);
                    }
                }
            } catch (CommandException e) {
                client.println("sh: " + e.getMessage());
                status = 1;
            } catch (IOException e) {
                client.println("sh: " + e.getMessage());
                status = 1;
            }
        }

        void runScript(File script) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(script), StandardCharsets.UTF_8));
                try {
                    for (String line; (line = in.readLine()) != null;) {
                        if (line.trim().startsWith("exit")) {
                            break;
                        }
                        runLine(line);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                client.println("sh: " + e.getMessage());
            }
        }

        private void run(List<String> words, PrintWriter out) throws IOException {
            if (words.isEmpty()) {
                return;
            }
            String cmd = words.get(0);
            List<String> args = words.subList(1, words.size());
            if (cmd.endsWith("/busybox") || cmd.equals("busybox")) {
                if (args.isEmpty()) {
                    throw new CommandException("busybox: no applet");
                }
                cmd = args.get(0);
                args = args.subList(1, args.size());
            }
            if (cmd.equals("cd")) {
                String to = phone(args.isEmpty() ? "/" : args.get(0));
                if (!fileOf(to).isDirectory()) {
                    throw new CommandException("cd: can't cd to " + to);
                }
                cwd = to;
            } else if (cmd.equals("echo")) {
                StringBuilder text = new StringBuilder();
                for (String a : args) {
                    text.append(text.length() == 0 ? "" : " ").append(a.equals("$?") ? String.valueOf(status) : a);
                }
                if (text.toString().equals("SHELL COMMAND END")) {
                    client.println("SHELL COMMAND END");
                    client.println("Shell Command Finished");
                    return;
                }
                out.println(text);
            } else if (cmd.equals("id")) {
                out.println("uid=0(root) gid=0(root)");
            } else if (cmd.equals("tar")) {
                tar(args);
            } else if (cmd.equals("gzip")) {
                gzip(args);
            } else if (cmd.equals("chown")) {
                List<String> operands = new ArrayList<String>();
                for (String a : args) {
                    if (!a.startsWith("-")) {
                        operands.add(a);
                    }
                }
                for (String a : operands.subList(Math.min(1, operands.size()), operands.size())) {
                    List<File> files = glob(a);
                    if (files.isEmpty()) {
                        throw new CommandException("chown: " + a + ": No such file or directory");
                    }
                }
            } else if (cmd.equals("chmod")) {
                chmod(args);
            } else if (!cmd.equals("kill")) {
                throw new CommandException(cmd + ": not found");
            }
        }

        private void chmod(List<String> args) throws IOException {
            if (args.size() < 2) {
                throw new CommandException("chmod: missing operand");
            }
            int mode = Integer.parseInt(args.get(0), 8);
            for (String a : args.subList(1, args.size())) {
                File f = resolve(a);
                if (!f.exists()) {
                    throw new CommandException("chmod: " + a + ": No such file or directory");
                }
                f.setReadable((mode & 0004) != 0, false);
                f.setReadable((mode & 0400) != 0 || (mode & 0004) != 0, (mode & 0004) == 0);
                f.setWritable((mode & 0200) != 0, true);
                f.setExecutable((mode & 0001) != 0, false);
                f.setExecutable((mode & 0100) != 0 || (mode & 0001) != 0, (mode & 0001) == 0);
            }
        }

        private void gzip(List<String> args) throws IOException {
            boolean decompress = args.contains("-d");
            for (String a : args) {
                if (a.startsWith("-")) {
                    continue;
                }
                File src = resolve(a);
                if (!src.isFile()) {
                    throw new CommandException("gzip: " + a + ": No such file or directory");
                }
                File dst;
                InputStream in;
                OutputStream out;
                if (decompress) {
                    if (!src.getName().endsWith(".gz")) {
                        throw new CommandException("gzip: " + a + ": unknown suffix");
                    }
                    dst = new File(src.getParentFile(), src.getName().substring(0, src.getName().length() - 3));
                    in = new GZIPInputStream(new FileInputStream(src));
                    out = new FileOutputStream(dst);
                } else {
                    dst = new File(src.getParentFile(), src.getName() + ".gz");
                    in = new FileInputStream(src);
                    out = new GZIPOutputStream(new FileOutputStream(dst));
                }
                try {
                    copy(in, out, Long.MAX_VALUE);
                } finally {
                    in.close();
                    out.close();
                }
                src.delete();
            }
        }

        private void tar(List<String> args) throws IOException {
            if (args.size() < 2) {
                throw new CommandException("tar: missing operand");
            }
            String mode = args.get(0);
            File archive = resolve(args.get(1));
            List<String> excludes = new ArrayList<String>();
            List<String> names = new ArrayList<String>();
            String base = cwd;
            for (int i = 2; i < args.size(); i++) {
                String a = args.get(i);
                if (a.equals("--exclude") && i + 1 < args.size()) {
                    excludes.add(strip(args.get(++i)));
                } else if (a.equals("-C") && i + 1 < args.size()) {
                    base = phone(args.get(++i));
                } else {
                    names.add(strip(a));
                }
            }
            if (mode.startsWith("c")) {
                OutputStream out = new FileOutputStream(archive);
                try {
                    for (String name : names) {
                        File f = resolve(base + "/" + name);
                        if (!f.exists()) {
                            throw new CommandException("tar: " + name + ": No such file or directory");
                        }
                        writeEntries(out, f, name, excludes);
                    }
                    out.write(new byte[1024]);
                } finally {
                    out.close();
                }
            } else if (mode.startsWith("x")) {
                if (!archive.isFile()) {
                    throw new CommandException("tar: " + args.get(1) + ": No such file or directory");
                }
                if (!fileOf(base).isDirectory()) {
                    throw new CommandException("tar: can't change directory to " + base);
                }
                extract(archive, base, names);
            } else {
                throw new CommandException("tar: unsupported mode " + mode);
            }
        }

        private void writeEntries(OutputStream out, File f, String name, List<String> excludes) throws IOException {
            if (excludes.contains(strip(name))) {
                return;
            }
            if (f.isDirectory()) {
                writeHeader(out, name + "/", 0, '5', f);
                String[] children = f.list();
                if (children != null) {
                    Arrays.sort(children);
                    for (String child : children) {
                        writeEntries(out, new File(f, child), name + "/" + child, excludes);
                    }
                }
            } else {
                writeHeader(out, name, f.length(), '0', f);
                InputStream in = new FileInputStream(f);
                try {
                    copy(in, out, f.length());
                } finally {
                    in.close();
                }
                long pad = (512 - f.length() % 512) % 512;
                out.write(new byte[(int) pad]);
            }
        }

        private void writeHeader(OutputStream out, String name, long size, char type, File f) throws IOException {
            byte[] h = new byte[512];
            String prefix = "";
            if (name.length() > 100) {
                int cut = name.lastIndexOf('/', name.length() - 2);
                while (cut > 155 || name.length() - cut - 1 > 100) {
                    if (cut <= 0) {
                        throw new CommandException("tar: name too long: " + name);
                    }
                    cut = name.lastIndexOf('/', cut - 1);
                }
                prefix = name.substring(0, cut);
                name = name.substring(cut + 1);
            }
            put(h, 0, 100, name);
            int mode = (f.canRead() ? 0444 : 0) | (f.canWrite() ? 0200 : 0) | (f.canExecute() ? 0111 : 0);
            put(h, 100, 8, String.format("%07o", mode));
            put(h, 108, 8, String.format("%07o", 0));
            put(h, 116, 8, String.format("%07o", 0));
            put(h, 124, 12, String.format("%011o", size));
            put(h, 136, 12, String.format("%011o", f.lastModified() / 1000));
            Arrays.fill(h, 148, 156, (byte) ' ');
            h[156] = (byte) type;
            put(h, 257, 6, "ustar");
            put(h, 263, 2, "00");
            put(h, 345, 155, prefix);
            long sum = 0;
            for (byte b : h) {
                sum += b & 0xff;
            }
            put(h, 148, 8, String.format("%06o", sum));
            h[154] = 0;
            h[155] = ' ';
            out.write(h);
        }

        private void extract(File archive, String base, List<String> members) throws IOException {
            InputStream in = new FileInputStream(archive);
            try {
                byte[] h = new byte[512];
                while (readFully(in, h)) {
                    if (isZero(h)) {
                        break;
                    }
                    String name = text(h, 0, 100);
                    String prefix = text(h, 345, 155);
                    if (!prefix.isEmpty()) {
                        name = prefix + "/" + name;
                    }
                    long size = Long.parseLong(text(h, 124, 12).trim(), 8);
                    char type = (char) h[156];
                    int mode = Integer.parseInt(text(h, 100, 8).trim(), 8);
                    String plain = strip(name);
                    boolean wanted = members.isEmpty();
                    for (String m : members) {
                        if (plain.equals(m) || plain.startsWith(m + "/")) {
                            wanted = true;
                        }
                    }
                    File target = resolve(base + "/" + plain);
                    if (type == '5') {
                        if (wanted) {
                            target.mkdirs();
                        }
                    } else {
                        OutputStream out = null;
                        if (wanted) {
                            target.getParentFile().mkdirs();
                            out = new FileOutputStream(target);
                        }
                        try {
                            long copied = copy(in, out, size);
                            if (copied < size) {
                                throw new CommandException("tar: short read");
                            }
                        } finally {
                            if (out != null) {
                                out.close();
                            }
                        }
                        long pad = (512 - size % 512) % 512;
                        skip(in, pad);
                        if (wanted) {
                            target.setExecutable((mode & 0111) != 0, false);
                        }
                    }
                }
            } finally {
                in.close();
            }
        }

        /** The path as an absolute, normalized path of the phone. */
        String phone(String path) {
            return normalize(path.startsWith("/") ? path : cwd + "/" + path);
        }

        File resolve(String path) throws IOException {
            return fileOf(phone(path));
        }

        /** The path, or the files its last part's "*" matches, that exist. */
        List<File> glob(String path) throws IOException {
            List<File> files = new ArrayList<File>();
            int slash = path.lastIndexOf('/');
            String last = path.substring(slash + 1);
            if (!last.contains("*")) {
                File f = resolve(path);
                if (f.exists()) {
                    files.add(f);
                }
                return files;
            }
            File dir = resolve(slash < 0 ? "." : path.substring(0, slash + 1));
            String[] names = dir.list();
            if (names != null) {
                String regex = java.util.regex.Pattern.quote(last).replace("*", "\\E.*\\Q");
                Arrays.sort(names);
                for (String n : names) {
                    if (n.matches(regex)) {
                        files.add(new File(dir, n));
                    }
                }
            }
            return files;
        }

        File resolveQuietly(String path) {
            try {
                return resolve(path);
            } catch (IOException e) {
                return null;
            }
        }
    }

    /** A command that failed the way a shell reports it. */
    private static final class CommandException extends IOException {
        CommandException(String message) {
            super(message);
        }
    }

    private static String strip(String name) {
        String n = name;
        while (n.startsWith("./")) {
            n = n.substring(2);
        }
        while (n.endsWith("/") && n.length() > 1) {
            n = n.substring(0, n.length() - 1);
        }
        return n;
    }

    /** Words of a command line: '...' and "..." quoting, backslash escapes, ">" apart. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = new StringBuilder();
        boolean inWord = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unterminated quote");
                }
                word.append(line, i + 1, end);
                inWord = true;
                i = end;
            } else if (c == '"') {
                int j = i + 1;
                for (; j < line.length() && line.charAt(j) != '"'; j++) {
                    if (line.charAt(j) == '\\' && j + 1 < line.length()) {
                        j++;
                    }
                    word.append(line.charAt(j));
                }
                if (j >= line.length()) {
                    throw new IllegalArgumentException("unterminated quote");
                }
                inWord = true;
                i = j;
            } else if (c == '\\' && i + 1 < line.length()) {
                word.append(line.charAt(++i));
                inWord = true;
            } else if (Character.isWhitespace(c) || c == '>') {
                if (inWord) {
                    words.add(word.toString());
                    word.setLength(0);
                    inWord = false;
                }
                if (c == '>') {
                    words.add(">");
                }
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            words.add(word.toString());
        }
        return words;
    }

    private static void put(byte[] h, int off, int len, String value) {
        byte[] b = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(b, 0, h, off, Math.min(len, b.length));
    }

    private static String text(byte[] h, int off, int len) {
        int end = off;
        while (end < off + len && h[end] != 0) {
            end++;
        }
        return new String(h, off, end - off, StandardCharsets.UTF_8);
    }

    private static boolean isZero(byte[] h) {
        for (byte b : h) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                return false;
            }
            off += n;
        }
        return true;
    }

    private static void skip(InputStream in, long n) throws IOException {
        byte[] buffer = new byte[512];
        while (n > 0) {
            int r = in.read(buffer, 0, (int) Math.min(buffer.length, n));
            if (r < 0) {
                return;
            }
            n -= r;
        }
    }

    private static long copy(InputStream in, OutputStream out, long max) throws IOException {
        byte[] buffer = new byte[8192];
        long done = 0;
        while (done < max) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, max - done));
            if (n < 0) {
                break;
            }
            if (out != null) {
                out.write(buffer, 0, n);
            }
            done += n;
        }
        return done;
    }
}
