package app.door;

import android.content.DialogInterface;

import channel.ResultCallback;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final BiometricGate flow;
    public final ResultCallback callback;
    public DialogConfirmListener(BiometricGate flow, ResultCallback callback) {
        this.flow = flow; this.callback = callback;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any click on this button completes the flow with false.
        this.flow.complete(this.callback, false);
    }
}
