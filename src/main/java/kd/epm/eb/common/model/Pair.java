/*
 * Pairs a fixed key with a value that can be replaced, and compares pairs by both parts.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A key and its value.
 *
 * @param <K> the key's type
 * @param <V> the value's type
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final K key;
    private V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // Any two Pair objects with equal keys and equal values are equal, whatever their type
        // arguments, and null keys or values match each other. Because the value is mutable and
        // part of the hash, a pair held in a hash set or map key stops being found after setValue.
        return o instanceof Pair && Objects.equals(key, ((Pair<?, ?>) o).key) && Objects.equals(value, ((Pair<?, ?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }
}
