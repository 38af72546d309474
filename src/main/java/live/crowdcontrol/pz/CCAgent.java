package live.crowdcontrol.pz;

import java.lang.instrument.Instrumentation;

/**
 * Java agent entry point. {@link #premain} and {@link #agentmain} both start the bridge,
 * at most once per JVM.
 */
public final class CCAgent {

    private CCAgent() {}

    /** Set once the bridge has started, so a second agent load is ignored. */
    private static final String LOADED_PROPERTY = "ccbridge.loaded";

    public static void premain(String agentArgs, Instrumentation inst) {
        start(inst);
    }

    public static void agentmain(String agentArgs, Instrumentation inst) {
        start(inst);
    }

    /**
     * synchronized stops premain and agentmain from racing. The JVM-wide system property also
     * catches a second load of this class.
     */
    private static synchronized void start(Instrumentation inst) {
        if (System.getProperty(LOADED_PROPERTY) != null) {
            System.out.println("[CCBridge] Already loaded in this JVM; ignoring duplicate agent load.");
            return;
        }
        // Clear any forced slf4j provider while the bridge loads; it is restored afterwards.
        String slf4jProvider = System.getProperty("slf4j.provider");
        if (slf4jProvider != null) System.clearProperty("slf4j.provider");
        try {
            BridgeConfig config = BridgeConfig.load();
            BridgeCore core = new BridgeCore(config);
            new LuaBinder(core, inst).start();
            // The property is set only after every step above has succeeded, so a failed start
            // lets a later agent load try again.
            System.setProperty(LOADED_PROPERTY, BridgeCore.VERSION);
            // Registered last, so a bridge that failed to start never gets a shutdown hook.
            Runtime.getRuntime().addShutdownHook(new Thread(core::shutdown, "CCBridge-Shutdown"));
        } catch (Throwable t) {
            // Throwable is caught so a failure is printed instead of being thrown out of premain
            // or agentmain.
            System.err.println("[CCBridge] Failed to start: " + t);
            t.printStackTrace();
        } finally {
            // The provider is restored in finally, so it comes back even when startup fails.
            if (slf4jProvider != null) System.setProperty("slf4j.provider", slf4jProvider);
        }
    }
}
