package app.door;

import android.content.DialogInterface;

import app.channels.MethodResult;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    public final PluginHost flow;
    public final MethodResult callback;
    public DialogConfirmListener(PluginHost flow, MethodResult callback) {
        this.flow = flow; this.callback = callback;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any click on this button completes the flow with false.
        this.flow.finishBiometric(this.callback, false);
    }
}
