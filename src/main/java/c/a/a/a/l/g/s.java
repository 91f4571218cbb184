/*
 * Enumerates three constants, taken by t.a(s) as its argument.
 */
package c.a.a.a.l.g;

public enum s {
    USE_CACHE,
    SKIP_CACHE_LOOKUP,
    IGNORE_CACHE_EXPIRATION
}
