package kd.epm.eb.common.decompose;

/** A dimension of a decompose task whose status is DONE (1) has been decomposed; 0 means not yet. */
public enum DecomposeStatus {
    DONE(1);

    private final Integer value;

    DecomposeStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
