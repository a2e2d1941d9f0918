// Compile-only stand-in for Flutter's FlutterLoader, as built by KeyConfig's FlutterInjector role
// (kind 8, getInstance), which nothing calls.
package app.loader;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.concurrent.ExecutorService;

public class EngineLoader {
    public boolean initialized;
    public FlutterJNI jni;
    public ExecutorService executor;

    public EngineLoader() {}
}
