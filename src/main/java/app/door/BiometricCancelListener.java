package app.door;

import android.content.DialogInterface;

import app.channels.MethodResult;

public final class BiometricCancelListener implements DialogInterface.OnClickListener {
    public final PluginHost host;
    public final MethodResult callback;
    public BiometricCancelListener(PluginHost host, MethodResult callback) {
        this.host = host; this.callback = callback;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any click on the prompt's cancel button completes the flow with false.
        this.host.finishBiometric(this.callback, false);
    }
}
