// Stand-in for Flutter's FlutterActivity: the host activity of the Flutter UI. onCreate makes the
// messenger (here the in-process LocalBinaryMessenger instead of a Flutter engine) and calls
// configureFlutterEngine; onDestroy calls cleanUpFlutterEngine.
package host;

import android.app.Activity;
import android.os.Bundle;

import app.door.embedding.FlutterBinaryMessenger;
import app.door.embedding.LocalBinaryMessenger;

public abstract class DoorHostActivity extends Activity {
    private FlutterBinaryMessenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = createMessenger();
        configureFlutterEngine(messenger);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(messenger);
        super.onDestroy();
    }

    protected FlutterBinaryMessenger createMessenger() {
        return new LocalBinaryMessenger();
    }

    public FlutterBinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    /** Creates the plugins and registers their channels on messenger. */
    protected abstract void configureFlutterEngine(FlutterBinaryMessenger messenger);

    /** Closes what configureFlutterEngine created and unregisters its channels. */
    protected abstract void cleanUpFlutterEngine(FlutterBinaryMessenger messenger);
}
