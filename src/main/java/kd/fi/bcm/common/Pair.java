/*
 * Holds two values in public mutable fields; onePair builds one with the type arguments inferred.
 */
package kd.fi.bcm.common;

/**
 * 二元组，字段直接访问
 */
public class Pair<T1, T2> {
    public T1 p1;
    public T2 p2;

    public Pair(T1 p1, T2 p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> onePair(A p1, B p2) {
        return new Pair<>(p1, p2);
    }
}
