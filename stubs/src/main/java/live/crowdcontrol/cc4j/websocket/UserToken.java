package live.crowdcontrol.cc4j.websocket;

/** Stand-in of the cc4j client: a player's login. */
public class UserToken {
    private final String name;

    public UserToken(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
