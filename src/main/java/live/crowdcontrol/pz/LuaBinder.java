/*
 * Polls once a second on a daemon thread until the game's Lua manager class can be found. It then
 * resolves that class's env and platform fields, plus the call-frame, table and platform methods,
 * by reflection. After that it watches the env field and writes every CCBridge global into each
 * different non-null table that appears there. Each global is a dynamic proxy of the game's
 * JavaFunction interface whose handler forwards call to a LuaFn lambda. The lambda reads arguments
 * from the call frame, delegates to BridgeCore and pushes results back. envField is also the flag
 * that resolution succeeded, so no binding runs before every reflective member is set.
 */
package live.crowdcontrol.pz;

import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import live.crowdcontrol.pz.shaded.slf4j.Logger;
import live.crowdcontrol.pz.shaded.slf4j.LoggerFactory;

/**
 * Installs the CCBridge* globals into the running game's Kahlua environment.
 *
 * <p>The {@code env} table behind {@code zombie.Lua.LuaManager} can be
 * replaced while the game's classes stay loaded, so this keeps watching the
 * environment and re-registers the globals whenever it is replaced.
 *
 * <p>The game classes may live on a class loader other than the system one.
 * Bindings are built through java.lang.reflect.Proxy over whatever
 * JavaFunction class that loader has, and methods are resolved against it
 * explicitly, so nothing is assumed to be loadable from here.
 */
public final class LuaBinder {
    private static final Logger log = LoggerFactory.getLogger("CCBridge");
    /**
     * Delay between resolution attempts, environment checks and retries after an error.
     */
    private static final long POLL_INTERVAL_MS = 1000;

    /**
     * Backend that every registered global delegates to for its values and actions.
     */
    private final BridgeCore core;
    /**
     * May be null; then only the system class loader is tried when looking for the game classes.
     */
    private final Instrumentation inst;

    // Resolved game-side API.
    private Field envField;
    /**
     * Static field holding the object whose newTable method creates Lua tables.
     */
    private Field platformField;
    /**
     * Taken from the game's loader, because a class of the same name loaded elsewhere is a
     * distinct type that proxies must not implement instead.
     */
    private Class<?> javaFunctionClass;
    private Method frameGet;
    private Method framePush;
    private Method tableRawsetKV;
    /**
     * Integer-keyed rawset, used to fill 1-based array entries.
     */
    private Method tableRawsetIdx;
    private Method tableRawgetIdx;
    private Method newTable;

    /**
     * Held weakly so a replaced environment can still be collected, and compared by identity to
     * detect replacement.
     */
    private WeakReference<Object> lastEnv = new WeakReference<>(null);

    public LuaBinder(BridgeCore core, Instrumentation inst) {
        this.core = core;
        this.inst = inst;
    }

    public void start() {
        // Daemon, so the polling loop does not keep the JVM alive at shutdown.
        Thread thread = new Thread(this::run, "CCBridge-LuaBinder");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        while (true) {
            try {
                // envField stays null until resolution succeeds, so this branch retries every
                // interval until the game classes are loadable.
                if (envField == null) {
                    if (!tryResolveGameClasses()) {
                        Thread.sleep(POLL_INTERVAL_MS);
                        continue;
                    }
                }
                Object env = envField.get(null);
                // A new table, or a collected old one whose get() now returns null, triggers
                // registration; a null env is simply waited out.
                if (env != null && lastEnv.get() != env) {
                    registerAll(env);
                    // Recorded only after registerAll returns, so if it throws the same
                    // environment is tried again on the next poll.
                    lastEnv = new WeakReference<>(env);
                    log.info("CCBridge globals registered into a fresh Lua environment");
                }
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                log.error("LuaBinder loop error", t);
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The class loader that Zomboid's own classes load from. */
    private ClassLoader findGameLoader() {
        // Tries the system loader first without initializing the class, then scans every loaded
        // class; null means the game has not loaded LuaManager yet.
        try {
            // Fast path: already reachable from the system loader.
            Class.forName("zombie.Lua.LuaManager", false, ClassLoader.getSystemClassLoader());
            return ClassLoader.getSystemClassLoader();
        } catch (ClassNotFoundException ignored) {
            // Not on the system loader; locate it by scanning loaded classes.
        }
        // Without instrumentation loaded classes cannot be listed, so lookup keeps failing until
        // the system loader can see the class.
        if (inst != null) {
            for (Class<?> c : inst.getAllLoadedClasses()) {
                if ("zombie.Lua.LuaManager".equals(c.getName())) {
                    ClassLoader loader = c.getClassLoader();
                    log.info("Game classes found on non-system class loader {}", loader);
                    return loader;
                }
            }
        }
        return null;
    }

    private boolean tryResolveGameClasses() {
        ClassLoader loader = findGameLoader();
        if (loader == null) {
            return false;
        }
        try {
            // Initialized on load, so LuaManager's static fields exist before they are read.
            Class<?> luaManager = Class.forName("zombie.Lua.LuaManager", true, loader);
            Class<?> callFrame = Class.forName("se.krka.kahlua.vm.LuaCallFrame", true, loader);
            Class<?> kahluaTable = Class.forName("se.krka.kahlua.vm.KahluaTable", true, loader);
            Class<?> platform = Class.forName("se.krka.kahlua.vm.Platform", true, loader);
            this.javaFunctionClass = Class.forName("se.krka.kahlua.vm.JavaFunction", true, loader);

            // getField and getMethod see only public members; a missing one raises a
            // ReflectiveOperationException handled below.
            this.envField = luaManager.getField("env");
            this.platformField = luaManager.getField("platform");
            this.frameGet = callFrame.getMethod("get", int.class);
            this.framePush = callFrame.getMethod("push", Object.class);
            this.tableRawsetKV = kahluaTable.getMethod("rawset", Object.class, Object.class);
            this.tableRawsetIdx = kahluaTable.getMethod("rawset", int.class, Object.class);
            this.tableRawgetIdx = kahluaTable.getMethod("rawget", int.class);
            this.newTable = platform.getMethod("newTable");
            log.info("Game classes resolved, waiting for the Lua environment");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (ReflectiveOperationException e) {
            log.error("Game API changed - CCBridge cannot bind to Lua", e);
            // envField may already be set from an earlier line, so it is cleared to keep run from
            // using a partial resolution.
            this.envField = null;
            return false;
        }
    }

    /**
     * If any register call throws, the later globals are skipped and lastEnv stays unchanged, so
     * the whole set is written again on the next poll.
     */
    private void registerAll(Object env) throws Exception {
        register(env, "CCBridgeVersion", (frame, n) -> push(frame, core.version()));

        // Returns no values when the queue is empty; otherwise one 1-based list of event tables,
        // each holding a type key plus that event's fields, e.g. two events become
        // {[1]={type=...}, [2]={type=...}}.
        register(env, "CCBridgePoll", (frame, n) -> {
            List<BridgeEvent> drained = core.poll();
            if (drained.isEmpty()) {
                return 0;
            }
            Object list = newTable();
            for (int i = 0; i < drained.size(); i++) {
                Object evTable = newTable();
                tableRawsetKV.invoke(evTable, "type", drained.get(i).type());
                for (Map.Entry<String, Object> field : drained.get(i).fields().entrySet()) {
                    tableRawsetKV.invoke(evTable, field.getKey(), luaValue(field.getValue()));
                }
                tableRawsetIdx.invoke(list, i + 1, evTable);
            }
            return push(frame, list);
        });

        // The first element of the core's result is always pushed, and the second only when there
        // are more than one, so Lua gets one or two return values.
        register(env, "CCBridgeLink", (frame, n) -> {
            Object[] result = core.link(stringArg(frame, 0));
            int pushed = push(frame, result[0]);
            if (result.length > 1) {
                pushed += push(frame, result[1]);
            }
            return pushed;
        });

        register(env, "CCBridgeReconnect", (frame, n) -> {
            Object[] result = core.reconnect(stringArg(frame, 0));
            int pushed = push(frame, result[0]);
            if (result.length > 1) {
                pushed += push(frame, result[1]);
            }
            return pushed;
        });

        register(env, "CCBridgeUnlink", (frame, n) -> {
            core.unlink(stringArg(frame, 0));
            return 0;
        });

        register(env, "CCBridgeStatus", (frame, n) -> {
            Object table = newTable();
            for (Map.Entry<String, Object> e : core.status(stringArg(frame, 0)).entrySet()) {
                tableRawsetKV.invoke(table, e.getKey(), e.getValue());
            }
            return push(frame, table);
        });

        register(env, "CCBridgePlayerOnline", (frame, n) -> {
            core.playerOnline(stringArg(frame, 0));
            return 0;
        });

        register(env, "CCBridgePlayerOffline", (frame, n) -> {
            core.playerOffline(stringArg(frame, 0));
            return 0;
        });

        register(env, "CCBridgeRespond", (frame, n) -> {
            String requestId = stringArg(frame, 0);
            String status = stringArg(frame, 1);
            // The message and remaining count are optional; with only two arguments they default
            // to an empty string and 0.
            String message = n > 2 ? stringArg(frame, 2) : "";
            long remaining = n > 3 ? longArg(frame, 3) : 0L;
            core.respond(requestId, status, message, remaining);
            return 0;
        });

        register(env, "CCBridgeOpenUrl", (frame, n) -> push(frame, core.openUrl(stringArg(frame, 0))));

        register(env, "CCBridgeRegisterEffects", (frame, n) -> {
            // Reads entries 1, 2, ... up to the first nil, so entries after a gap are ignored, and
            // a nil argument registers an empty list.
            Object table = frameGet.invoke(frame, 0);
            List<String> ids = new ArrayList<>();
            if (table != null) {
                for (int i = 1; ; i++) {
                    Object v = tableRawgetIdx.invoke(table, i);
                    if (v == null) {
                        break;
                    }
                    ids.add(String.valueOf(v));
                }
            }
            core.registerEffects(ids);
            return 0;
        });
    }

    /** Body of a Lua global; returns the number of values pushed. */
    @FunctionalInterface
    private interface LuaFn {
        int invoke(Object frame, int nArgs) throws Exception;
    }

    /**
     * The call method forwards the frame and argument count to fn; any throwable is logged and
     * turned into zero results, so a failing global returns nothing to Lua instead of raising.
     */
    private void register(Object env, String name, LuaFn fn) throws Exception {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "call":
                    try {
                        return fn.invoke(args[0], (Integer) args[1]);
                    } catch (Throwable t) {
                        log.error("Error in {}", name, t);
                        return 0;
                    }
                case "toString":
                    return "CCBridge:" + name;
                case "hashCode":
                    // Uses identity hashing, because calling proxy.hashCode() here would re-enter
                    // this handler.
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return null;
            }
        };
        // Defined in the interface's own loader so the generated proxy class can see JavaFunction.
        Object javaFunction = Proxy.newProxyInstance(
                javaFunctionClass.getClassLoader(), new Class<?>[]{javaFunctionClass}, handler);
        // Uses rawset, which bypasses any metatable on the environment.
        tableRawsetKV.invoke(env, name, javaFunction);
    }

    // -----------------------------------------------------------------------
    // Conversion helpers. Kahlua numbers are java.lang.Double.
    // -----------------------------------------------------------------------

    private Object newTable() throws Exception {
        // platformField is read on every call, so each new table comes from the platform object
        // currently stored there.
        return newTable.invoke(platformField.get(null));
    }

    private int push(Object frame, Object value) throws Exception {
        // The count returned by the frame's push is passed on and summed by the globals as their
        // result count.
        return (Integer) framePush.invoke(frame, luaValue(value));
    }

    private static Object luaValue(Object value) {
        // An Integer or Long 5 becomes Double 5.0; Doubles and non-numbers pass through unchanged.
        if (value instanceof Number && !(value instanceof Double)) {
            value = Double.valueOf(((Number) value).doubleValue());
        }
        return value;
    }

    private String stringArg(Object frame, int index) throws Exception {
        Object v = frameGet.invoke(frame, index);
        // nil or a missing argument becomes an empty string; a Lua number 3 arrives as a Double
        // and so reads as "3.0".
        return v == null ? "" : String.valueOf(v);
    }

    private long longArg(Object frame, int index) throws Exception {
        Object v = frameGet.invoke(frame, index);
        // Numbers truncate toward zero, so 2.9 gives 2; the text "42.5" is parsed to 42; nil and
        // unparsable text give 0.
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return (long) Double.parseDouble(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
