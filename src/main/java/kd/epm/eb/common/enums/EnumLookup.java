package kd.epm.eb.common.enums;

import java.util.Objects;
import java.util.function.Function;

/**
 * Finds the constant of an enum by one of its values.
 */
public final class EnumLookup {

    private EnumLookup() {
    }

    /** The first constant whose value (as the function reads it) equals the given one; null for none. */
    public static <E, V> E find(E[] constants, Function<E, V> value, V wanted) {
        for (E constant : constants) {
            if (Objects.equals(value.apply(constant), wanted)) {
                return constant;
            }
        }
        return null;
    }
}
