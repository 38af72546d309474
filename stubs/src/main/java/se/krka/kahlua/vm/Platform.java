package se.krka.kahlua.vm;

/** Stand-in of the game's Kahlua platform: it only makes tables. */
public class Platform {
    public KahluaTable newTable() {
        return new KahluaTable();
    }
}
