package c.a.a.a.l.g;

public class n {
    public final boolean a;
    public final boolean b;
    public final boolean c;

    // The second flag is accepted but not kept.
    public n(boolean a, boolean ignored, boolean b, boolean c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
