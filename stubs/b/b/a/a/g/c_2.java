package b.b.a.a.g;

/** Stand-in for the task API's completion listener. */
public interface c_2<T> {
    void a(h<T> task);
}
