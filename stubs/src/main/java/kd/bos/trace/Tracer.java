package kd.bos.trace;

/** Stand-in for the platform's tracer: spans record nothing. */
public class Tracer {
    public static TraceSpan create(String type, String name) {
        return () -> { };
    }
}
