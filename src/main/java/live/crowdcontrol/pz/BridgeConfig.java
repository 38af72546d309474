package live.crowdcontrol.pz;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings from {@code ccbridge.properties} in the data folder: the system property
 * {@code ccbridge.dataDir}, else {@code ~/ccbridge}. The stored logins live there too.
 */
public final class BridgeConfig {

    public final String gameId;
    public final String gamePackId;
    public final String appId;
    public final String appSecret;
    public final Path dataDir;
    public final boolean autoStartSession;

    /**
     * Missing keys read as empty strings, never null, and every value is trimmed. Only "false", in
     * any case, turns autoStartSession off, so an empty or misspelt value leaves it on.
     */
    private BridgeConfig(Path dataDir, Properties props) {
        this.dataDir = dataDir;
        this.gameId = props.getProperty("game-id", "").trim();
        this.gamePackId = props.getProperty("game-pack-id", "").trim();
        this.appId = props.getProperty("app-id", "").trim();
        this.appSecret = props.getProperty("app-secret", "").trim();
        // Nothing else starts a session, and without one no effect arrives.
        this.autoStartSession = !"false".equalsIgnoreCase(props.getProperty("auto-start-session", "").trim());
    }

    /** A missing settings file is no error: the bridge then stays idle. */
    public static BridgeConfig load() throws IOException {
        String dir = System.getProperty("ccbridge.dataDir");
        Path dataDir = dir != null ? Path.of(dir) : Path.of(System.getProperty("user.home"), "ccbridge");
        Properties props = new Properties();
        Path file = dataDir.resolve("ccbridge.properties");
        // A missing file or a directory leaves every setting empty, so hasCredentials() is false.
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                props.load(in);
            }
        }
        return new BridgeConfig(dataDir, props);
    }

    /**
     * Only app-id is required. A blank app-secret is allowed and makes the client public.
     */
    public boolean hasCredentials() {
        return !appId.isEmpty();
    }

    public boolean isPublicClient() {
        return appSecret.isEmpty();
    }
}
