// Compile-only stand-in for an unidentified merged library interface that KeyConfig implements
// for its cache role (kind 26); no member of it is used.
package app.cache;

public interface CacheStore {
}
