package zombie;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.Platform;
import zombie.Lua.LuaManager;

/**
 * Stand-in of the game, and the start: it creates the Lua environment as the game does, then
 * calls the Lua globals named on standard input, one per line ({@code Name arg ...}), and prints
 * what they return. {@code reload} replaces the environment, as the game does when it reloads Lua.
 */
public final class GameConsole {
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|\\{([^}]*)}|(\\S+)");

    public static void main(String[] args) throws Exception {
        LuaManager.platform = new Platform();
        LuaManager.env = LuaManager.platform.newTable();
        System.out.println("Lua environment ready; type a global and its arguments, 'reload', or end the input.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("reload")) {
                LuaManager.env = LuaManager.platform.newTable();
                System.out.println("Lua environment replaced");
                continue;
            }
            List<Object> values = parse(line);
            String name = String.valueOf(values.remove(0));
            if (!(LuaManager.env.rawget(name) instanceof JavaFunction fn)) {
                System.out.println(name + " is nil");
                continue;
            }
            LuaCallFrame frame = new LuaCallFrame(values.toArray());
            int count = fn.call(frame, values.size());
            StringJoiner out = new StringJoiner("\t");
            // This takes the first count values pushed, unlike Kahlua, which returns the last
            // count values on the stack.
            for (int i = 0; i < count; i++) out.add(show(frame.pushed.get(i)));
            System.out.println(out);
        }
        // The game quits: the JVM exits and runs its shutdown hooks.
        System.exit(0);
    }

    /** Words, "quoted text", numbers as Double, nil, and {a,b,c} as a table at 1..n. */
    private static List<Object> parse(String text) {
        List<Object> values = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            if (m.group(1) != null) {
                values.add(m.group(1));
            } else if (m.group(2) != null) {
                KahluaTable table = LuaManager.platform.newTable();
                List<Object> items = parse(m.group(2).replace(',', ' '));
                for (int i = 0; i < items.size(); i++) table.rawset(i + 1, items.get(i));
                values.add(table);
            } else if (m.group(3).equals("nil")) {
                values.add(null);
            } else {
                try {
                    values.add(Double.valueOf(m.group(3)));
                } catch (NumberFormatException e) {
                    values.add(m.group(3));
                }
            }
        }
        return values;
    }

    private static String show(Object value) {
        if (value == null) return "nil";
        if (value instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
        if (!(value instanceof KahluaTable table)) return String.valueOf(value);
        StringJoiner out = new StringJoiner(", ", "{", "}");
        for (Map.Entry<Object, Object> e : table.entries().entrySet()) {
            out.add(show(e.getKey()) + "=" + show(e.getValue()));
        }
        return out.toString();
    }
}
