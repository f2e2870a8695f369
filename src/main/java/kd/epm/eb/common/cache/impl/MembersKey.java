package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The member numbers of a cell, one for each dimension in a fixed order, usable as a map key; it
 * may also carry the members of the cell it was derived from.
 */
public class MembersKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] keys = new String[0];
    private String[] originCellMeta;

    public MembersKey() {
    }

    public MembersKey(String[] keys) {
        this.keys = keys;
    }

    public String[] getKeys() {
        return keys;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public String[] getOriginCellMeta() {
        return originCellMeta;
    }

    public void setOriginCellMeta(String[] originCellMeta) {
        this.originCellMeta = originCellMeta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return String.join(",", keys);
    }
}
