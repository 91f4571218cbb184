/*
 * Declares two ways to get a u: without arguments, or with an s.
 */
package c.a.a.a.l.g;

public interface t {
    u a();

    u a(s policy);
}
