// Compile-only stand-in for the error listener of zxing-android-embedded's
// BeepManager.playBeepSound (a lambda in the library): logs the failure and frees the player.
package sound;

import android.media.MediaPlayer;
import android.util.Log;

public class BeepErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.w("BeepManager", "Failed to beep " + what + ", " + extra);
        player.stop();
        player.reset();
        player.release();
        return true;
    }
}
