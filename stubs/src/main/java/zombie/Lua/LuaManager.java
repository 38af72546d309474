package zombie.Lua;

import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.Platform;

/** Stand-in of the game's LuaManager: just the two fields the agent binds to. */
public final class LuaManager {
    /** The global Lua table; replaced when the game reloads Lua. */
    public static volatile KahluaTable env;
    public static volatile Platform platform;

    private LuaManager() {}
}
