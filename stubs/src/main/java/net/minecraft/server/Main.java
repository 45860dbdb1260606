// Stand-in for Minecraft's net.minecraft.server.Main (not served): the dedicated server entry and its console.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.Function;

public final class Main {
    private Main() {
    }

    /** Console mode: runs each stdin line as a console command and prints what it printed; ends on {@code stop} or EOF. */
    public static void main(String[] args) throws IOException {
        // The game's Main takes its folders from command-line options, but this one uses the
        // mc3.runDir property.
        Console console = (Console) startInBackground(Path.of(System.getProperty("mc3.runDir", "")).toAbsolutePath(), args);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (console.server.isRunning() && (line = in.readLine()) != null) {
                if (!line.isBlank()) {
                    System.out.print(console.apply(line));
                    System.out.flush();
                }
            }
        }
        console.close();
    }

    /** Starts the server in {@code runDir}; the result runs console lines and, closed, stops and saves it. */
    public static Object startInBackground(Path runDir, String[] args) {
        return new Console(MinecraftServer.spin(runDir, args));
    }

    public static final class Console implements Function<String, String>, AutoCloseable {
        private final MinecraftServer server;

        private Console(MinecraftServer server) {
            this.server = server;
        }

        public MinecraftServer server() {
            return server;
        }

        @Override
        public String apply(String line) {
            return server.runConsoleLine(line);
        }

        @Override
        public void close() {
            server.halt(true);
        }
    }
}
