package se.krka.kahlua.vm;

/** Stand-in of the game's Kahlua JavaFunction: a Java function callable from Lua. */
public interface JavaFunction {
    /** Returns the number of values pushed onto the frame. */
    int call(LuaCallFrame callFrame, int nArguments);
}
