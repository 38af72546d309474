package live.crowdcontrol.cc4j.websocket.payload;

/** Stand-in of the cc4j client: a viewer of the service. */
public class CCUserRecord {
    private final String name;

    public CCUserRecord(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
