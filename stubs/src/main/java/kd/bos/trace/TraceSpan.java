package kd.bos.trace;

/** Stand-in for the platform's trace span: records nothing. */
public interface TraceSpan extends AutoCloseable {
    void close();
}
