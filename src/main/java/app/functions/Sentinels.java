package app.functions;

import app.model.Holder;

public abstract class Sentinels {
    /**
     * Shared holder whose three fields are all null.
     */
    public static final Holder EMPTY = new Holder(null, null, null);
    public static Holder active;
}
