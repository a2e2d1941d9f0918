package app.door;

/** The remembered door from "auto_door_known_door": its normalized address and whether the user chose it explicitly. */
public final class KnownDoor {
    public final String address;
    /** The stored explicit_select flag, handed to the connection as its door flag. */
    public final boolean explicitSelect;

    /**
     * Both values are stored as given, without any check.
     */
    public KnownDoor(String address, boolean explicitSelect) {
        this.address = address;
        this.explicitSelect = explicitSelect;
    }
}
