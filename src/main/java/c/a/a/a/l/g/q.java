package c.a.a.a.l.g;

public class q {
    public final int a;

    // Only the third value is kept.
    public q(int first, int second, int a, int fourth, int fifth, boolean flag) {
        this.a = a;
    }
}
