// Compile-only stand-in for Flutter's SettingsChannel.ConfigurationQueue.SentConfiguration.
package app.channels;

public class ConfigurationEntry {
    public final int generation;

    public ConfigurationEntry(int generation) {
        this.generation = generation;
    }
}
