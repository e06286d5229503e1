// Stand-in Minecraft server's start: run in a server folder, it loads plugins/*.jar, ticks 20
// times a second, and reads console lines from standard input until "stop" or their end.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        // One thread is the main thread: the start, every tick and every console line run on it.
        ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
        main.submit(() -> server.start()).get();
        main.scheduleAtFixedRate(() -> server.getScheduler().tick(), 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String l = line;
            try {
                if (!main.submit(() -> server.console(l)).get()) {
                    break;
                }
            } catch (ExecutionException e) {
                server.log("ERROR", "'" + l + "': " + e.getCause());
            }
        }
        main.submit(server::stop).get();
        main.shutdownNow();
        System.exit(0);
    }
}
