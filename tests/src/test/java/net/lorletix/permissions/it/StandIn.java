package net.lorletix.permissions.it;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.fail;

/** The built plugin jar on the stand-in server, in a process of its own, driven by typed lines. */
final class StandIn implements AutoCloseable {
    private final Process process;
    private final Writer in;
    /**
     * Copy-on-write: the reader thread appends while the test thread scans.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    /**
     * Index just past the last matched line; only the test thread touches it.
     */
    private int seen;

    private StandIn(Path folder, String... plugins) throws IOException {
        // Runs the JDK that runs the tests; the server jar and plugin jar paths come from system
        // properties set by the build.
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("standin.server"), folder.toString(), System.getProperty("plugin.jar")));
        // Named plugins come after the folder and plugin jar.
        command.addAll(List.of(plugins));
        // Merges stderr into stdout so errors also reach the captured lines and failure messages.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Drains output continuously so the process never blocks on a full pipe.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon thread cannot keep the test JVM alive after a run.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts a server in the folder (kept across starts), with the named stand-in plugins enabled
     * first, and waits until the plugin is enabled.
     */
    static StandIn start(Path folder, String... plugins) throws IOException {
        StandIn server = new StandIn(folder, plugins);
        server.expect("Done; type console commands");
        // The start's own lines stay open to later expectations.
        server.seen = 0;
        return server;
    }

    /** Writes a file into the plugin's data folder before the first start. */
    static void dataFile(Path folder, String name, String text) throws IOException {
        serverFile(folder, "plugins/ShadowPermissions/" + name, text);
    }

    /** Writes a file anywhere in the server folder. */
    static void serverFile(Path folder, String name, String text) throws IOException {
        Path file = folder.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    StandIn send(String line) throws IOException {
        // The newline ends a console command; without the flush it would stay in the buffer.
        in.write(line + "\n");
        in.flush();
        return this;
    }

    /** Waits for the next output line matching the pattern, after those already matched. */
    Matcher expect(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Each expectation waits up to 30 seconds.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            for (int i = seen; i < lines.size(); i++) {
                Matcher matcher = pattern.matcher(lines.get(i));
                // find, not matches: an unanchored pattern may match anywhere in the line.
                if (matcher.find()) {
                    // Consumes this line and all before it; later expectations only see newer
                    // lines, so the order of expects matters.
                    seen = i + 1;
                    return matcher;
                }
            }
            // Gives up before the deadline only when the process has ended and no unread line is
            // left.
            if (!process.isAlive() && seen >= lines.size()) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // fail throws, so the return below never runs.
        fail("no line matching " + regex + " in:\n" + String.join("\n", lines));
        return null;
    }

    /** Stops the server and returns all it printed. */
    String stop() throws Exception {
        send("@stop");
        // A server that ignores @stop for 60 seconds is killed and the test fails.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            fail("the stand-in server did not stop");
        }
        // Returns every line, including those already matched.
        return String.join("\n", lines);
    }

    @Override
    public void close() {
        // Also runs after stop; destroying a process that has already ended does nothing.
        process.destroyForcibly();
    }

    /**
     * Resolves inside the plugin's data folder, unlike serverFile, which resolves from the server
     * folder.
     */
    static File file(Path folder, String name) {
        return folder.resolve("plugins/ShadowPermissions").resolve(name).toFile();
    }
}
