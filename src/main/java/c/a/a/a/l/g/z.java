/*
 * Subclass of a_2 that forwards its four arguments plus the PUT constant of c.a.a.a.l.e.c_2.
 */
package c.a.a.a.l.g;

public class z extends a_2 {
    public z(c.a.a.a.h h, String first, String second, c.a.a.a.l.e.e e) {
        super(h, first, second, e, c.a.a.a.l.e.c_2.PUT);
    }
}
