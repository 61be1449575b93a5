package dev.pellezo.automod;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.fail;

/** A stand-in from stubs/ run as its own JVM, its console lines collected for the test. */
public final class StandIn implements AutoCloseable {
    public static final String KEY = "test-key";
    public static final String PROJECT = "test-project";

    private final Process process;
    private final Writer console;
    private final BlockingQueue<String> pending = new LinkedBlockingQueue<>();
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    /** For the API stand-in: its base URL. */
    public String url;

    public StandIn(List<String> command) throws IOException {
        List<String> full = new ArrayList<>();
        full.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        full.addAll(command);
        process = new ProcessBuilder(full).redirectErrorStream(true).start();
        console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    seen.add(line);
                    pending.add(line);
                }
            } catch (IOException ignored) {
                // The process ended.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The moderation API stand-in on a free port (or the given one), with test key and project. */
    public static StandIn api(int port, String... options) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList("-cp", "target/stubs/api" + File.pathSeparator + "target/classes",
                "stub.api.ModerationApi", String.valueOf(port), KEY, PROJECT));
        command.addAll(Arrays.asList(options));
        StandIn api = new StandIn(command);
        String line = api.await("listening on ");
        api.url = line.substring(line.indexOf("listening on ") + "listening on ".length());
        return api;
    }

    /** A server stand-in started with the agent jar, {@code -javaagent:<jar>=<config>}. */
    public static StandIn server(Path config, String main, String... classpath) throws IOException {
        return new StandIn(Arrays.asList("-javaagent:" + System.getProperty("agent.jar") + "=" + config,
                "-cp", String.join(File.pathSeparator, classpath), main));
    }

    /** An agent config in dir for the API at url, with extra top-level fields. */
    public static Path config(Path dir, String url, String extra) throws IOException {
        Path config = dir.resolve("automod.json");
        Files.write(config, ("{\"api\": {\"base_url\": \"" + url + "\", \"api_key\": \"" + KEY + "\", \"project_id\": \""
                + PROJECT + "\"}" + extra + "}").getBytes(StandardCharsets.UTF_8));
        return config;
    }

    public int port() {
        return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1));
    }

    /** The next console line holding the fragment; the lines before it are passed over. */
    public String await(String fragment) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        try {
            while (System.nanoTime() < deadline) {
                String line = pending.poll(100, TimeUnit.MILLISECONDS);
                if (line != null && line.contains(fragment)) return line;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return fail("no line with \"" + fragment + "\" in:\n" + String.join("\n", lines()));
    }

    /** Waits until some console line, earlier or later, holds the fragment; passes over nothing. */
    public void awaitSeen(String fragment) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!lines().stream().anyMatch(line -> line.contains(fragment))) {
            if (System.nanoTime() > deadline) fail("no line with \"" + fragment + "\" in:\n" + String.join("\n", lines()));
            Thread.sleep(50);
        }
    }

    public void send(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    public List<String> lines() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    /** Waits for the process to end by itself. */
    public int exit() throws InterruptedException {
        if (!process.waitFor(20, TimeUnit.SECONDS)) fail("still running:\n" + String.join("\n", lines()));
        return process.exitValue();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
