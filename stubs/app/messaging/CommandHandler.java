// Stand-in for Flutter's MethodChannel.MethodCallHandler. The call is KeyConfig kind 22
// (MethodCall): (String) call.state is the method, call.owner the arguments, call.argument(key).
package app.messaging;

import app.channels.MethodResult;
import app.door.transaction.KeyConfig;

public interface CommandHandler {
    void onMethodCall(KeyConfig call, MethodResult result);
}
