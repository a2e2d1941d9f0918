// Compile-only stand-in for the completion listener of zxing-android-embedded's
// BeepManager.playBeepSound (a lambda in the library): frees the player once the beep has played.
package sound;

import android.media.MediaPlayer;

public class BeepCompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public void onCompletion(MediaPlayer player) {
        player.stop();
        player.reset();
        player.release();
    }
}
