// Compile-only stand-in for the API 33 step of Flutter's ScribePlugin (KeyConfig kind 9): the
// engine's own stylus handwriting replaces the view's automatic one.
package app.door;

import android.view.View;

public final class InputCompat {
    private InputCompat() {}

    public static void prepare(View view) {
        view.setAutoHandwritingEnabled(false);
    }
}
