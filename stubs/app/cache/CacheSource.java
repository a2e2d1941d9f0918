// Compile-only stand-in for an unidentified merged library type: the source held by KeyConfig's
// cache role (kind 26). Named only as a type.
package app.cache;

public class CacheSource {
}
