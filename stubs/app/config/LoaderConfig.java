// Compile-only stand-in for the FlutterInjector configuration object that KeyConfig's
// FlutterInjector role (kind 8) keeps next to the loader.
package app.config;

public class LoaderConfig {
    public final int kind;

    public LoaderConfig(int kind) {
        this.kind = kind;
    }
}
