/*
 * Stand-in for the device's web server, which can't be had here: the three endpoints that the
 * updater applet calls, doing their work on local folders. It is not part of the applet.
 *
 * Start: java stubs/DeviceServer.java <port> <folder>
 * Uploads land in <folder>/upload, installed files in <folder>/install. Texts are read from
 * stubs/lang/<lang>.properties, relative to the folder it is started in.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

public class DeviceServer {
    interface Endpoint {
        String answer(byte[] body) throws IOException, InterruptedException;
    }

    final File uploadDir;
    final File installDir;
    final HttpServer server;
    /** The D lines of the last preinstall run, split on '|'. */
    private List<String[]> pending = new ArrayList<String[]>();
    /** The names installed by the last f=3. */
    private List<String> installed = new ArrayList<String>();

    DeviceServer(int port, File folder) throws IOException {
        uploadDir = new File(folder, "upload");
        installDir = new File(folder, "install");
        uploadDir.mkdirs();
        installDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        serve("/cgi-bin/getlang.cgi", this::texts);
        serve("/cgi-bin/updater-fup.cgi", this::upload);
        serve("/Information/XwebUpdateSup.php", this::support);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DeviceServer device = new DeviceServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Device stand-in on port " + device.port() + ", files in " + args[1]);
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    private void serve(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            int status = 200;
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                text = endpoint.answer(in.readAllBytes());
            } catch (Exception e) {
                status = 500;
                text = e.toString();
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** LANGTEXT=lang|section|KEY|KEY|...| : one line per key, the key itself where no text is. */
    private String texts(byte[] body) throws IOException {
        String[] parts = new String(body, StandardCharsets.UTF_8).trim().substring("LANGTEXT=".length()).split("\\|");
        Properties texts = new Properties();
        File file = new File("stubs/lang", parts[0] + ".properties");
        if (file.isFile()) {
            try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                texts.load(in);
            }
        }
        StringBuilder answer = new StringBuilder();
        for (int i = 2; i < parts.length; i++) {
            answer.append(texts.getProperty(parts[i], parts[i])).append('\n');
        }
        return answer.toString();
    }

    /** A file name, CR LF, then the bytes: stored under that name in the upload folder. */
    private String upload(byte[] body) {
        int end = 0;
        while (end + 1 < body.length && !(body[end] == 13 && body[end + 1] == 10)) {
            end++;
        }
        String name = new String(body, 0, end);
        try {
            File target = new File(uploadDir, name);
            String base = uploadDir.getCanonicalPath() + File.separator;
            if (end + 1 >= body.length || name.isEmpty() || new File(name).isAbsolute()
                    || !target.getCanonicalPath().startsWith(base)) {
                return "TOTLEN=-1\n";
            }
            target.getParentFile().mkdirs();
            try {
                Files.write(target.toPath(), Arrays.copyOfRange(body, end + 2, body.length));
            } catch (IOException e) {
                target.delete(); // a write that fails leaves nothing behind
                throw e;
            }
            return "TOTLEN=" + target.length() + "\n";
        } catch (IOException e) {
            return "TOTLEN=-1\n";
        }
    }

    /** f=1 runs the preinstall script, 2 sums up, 3 installs, 4 lists what was installed, 5 cleans. */
    private String support(byte[] body) throws IOException, InterruptedException {
        String f = "";
        for (String pair : new String(body, StandardCharsets.UTF_8).trim().split("&")) {
            if (pair.startsWith("f=")) {
                f = pair.substring(2);
            }
        }
        switch (f) {
        case "1": {
            String script = new File(uploadDir, "preinstallf9.sh").isFile() ? "preinstallf9.sh" : "preinstall.sh";
            Process run = new ProcessBuilder("sh", script).directory(uploadDir)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String output = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            run.waitFor();
            pending = new ArrayList<String[]>();
            for (String line : output.split("\n")) {
                String[] fields = line.trim().split("\\|");
                if (fields.length >= 5 && fields[0].equals("D")) {
                    pending.add(fields);
                }
            }
            return output;
        }
        case "2": {
            long bytes = 0;
            for (String[] fields : pending) {
                bytes += Long.parseLong(fields[4]);
            }
            return "Files to update: " + pending.size() + "\\nBytes to upload: " + bytes + "\n";
        }
        case "3": {
            installed = new ArrayList<String>();
            for (String[] fields : pending) {
                File file = new File(uploadDir, fields[1]);
                if (!file.isFile() || file.length() != Long.parseLong(fields[4])) {
                    return "Missing or of the wrong size: " + fields[1] + "\n";
                }
            }
            for (String[] fields : pending) {
                File target = new File(installDir, fields[1]);
                target.getParentFile().mkdirs();
                Files.copy(new File(uploadDir, fields[1]).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                installed.add(fields[1]);
            }
            return "OK\n";
        }
        case "4":
            return String.join("\\n", installed);
        case "5":
            empty(uploadDir);
            pending = new ArrayList<String[]>();
            return "";
        default:
            throw new IOException("unknown function f=" + f);
        }
    }

    private static void empty(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            empty(file);
            file.delete();
        }
    }
}
