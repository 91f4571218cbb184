package c.a.a.a.l.g;

public class u {
    public final long g;
    public final e a;
    public final q b;
    public final p c;
    public final n d;
    public final b_2 e;
    public final g f;

    /**
     * The last two int arguments are not stored.
     */
    public u(long g, e a, q b, p c, n d, b_2 e, g f, int firstExtra, int secondExtra) {
        this.g = g;
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    // True when the stored time lies before the given one.
    public boolean a(long l) {
        return g < l;
    }
}
