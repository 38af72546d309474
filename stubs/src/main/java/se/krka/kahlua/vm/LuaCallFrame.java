package se.krka.kahlua.vm;

import java.util.ArrayList;
import java.util.List;

/** Stand-in of the game's Kahlua call frame: the call's arguments and the values it pushes. */
public class LuaCallFrame {
    private final Object[] args;
    public final List<Object> pushed = new ArrayList<>();

    public LuaCallFrame(Object... args) {
        this.args = args;
    }

    public Object get(int index) {
        return index < args.length ? args[index] : null;
    }

    public int push(Object value) {
        pushed.add(value);
        return 1;
    }
}
