package b.b.a.a.g;

/** Stand-in for the task API's success listener. */
public interface e<T> {
    void onSuccess(T result);
}
