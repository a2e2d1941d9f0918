/*
 * BeepFeedback does one of two jobs, depending on which constructor built it: it is either a
 * one-shot reply to a pending key event or a short beep played from an app context. The owner
 * field holds the pending key event or the context. Each method casts owner to the type it needs,
 * so each method expects an instance built by the matching constructor.
 */
package app.door;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.refu.door.fluttertest.R;

import java.io.IOException;

public final class BeepFeedback implements KeyEventCallback {
    public final Object owner;
    /**
     * Guards onHandled against a second call. The activity constructor sets this to true at once,
     * so calling onHandled on such an instance throws.
     */
    public boolean handled;

    public BeepFeedback(Object owner, boolean handled) {
        this.owner = owner;
        this.handled = handled;
    }

    public BeepFeedback(keyboard.PendingKeyEvent state) {
        owner = state;
        handled = false;
    }

    public BeepFeedback(CaptureActivity activity) {
        owner = activity.getApplicationContext();
        handled = true;
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Counts this reply against the shared pending event. The event goes to the dispatcher as
     * unhandled only when the last outstanding reply arrives and no reply, this one included,
     * captured it. Example: with two pending replies, false then true leaves state.handled true,
     * so nothing is dispatched.
     */
    public void onHandled(boolean capture) {
        if (handled) {
            throw new IllegalStateException("The onKeyEventHandledCallback should be called exactly once.");
        }
        handled = true;
        keyboard.PendingKeyEvent state = (keyboard.PendingKeyEvent) owner;
        boolean done = --state.pendingReplies == 0;
        state.handled |= capture;
        if (done && !state.handled) state.dispatcher.onUnhandled(state.event);
    }

    public void playBeep() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        mediaPlayer.setAudioAttributes(audioAttributes);
        mediaPlayer.setOnCompletionListener(new sound.BeepCompletionListener());
        mediaPlayer.setOnErrorListener(new sound.BeepErrorListener());
        try {
            // The descriptor is closed in the finally block whether or not setDataSource succeeds.
            AssetFileDescriptor file = ((Context) owner).getResources().openRawResourceFd(R.raw.zxing_beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
            mediaPlayer.setVolume(0.1F, 0.1F);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException exception) {
            Log.w("j", exception);
            // If loading or prepare fails, start is never reached, so the player is reset and
            // released here.
            mediaPlayer.reset();
            mediaPlayer.release();
        }
    }
}
