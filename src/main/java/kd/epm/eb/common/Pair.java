package kd.epm.eb.common;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together.
 *
 * @param <A> the first value's type
 * @param <B> the second value's type
 */
public class Pair<A, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final A p1;
    public final B p2;

    public Pair(A p1, B p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public static <A, B> Pair<A, B> of(A p1, B p2) {
        return new Pair<>(p1, p2);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(p1, ((Pair<?, ?>) o).p1) && Objects.equals(p2, ((Pair<?, ?>) o).p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }
}
