package kd.epm.eb.common.decompose;

/** The states of a decompose task that end it; a task in any other state (0 new, 1 running) may still be decomposed. */
public enum TaskStatus {
    DONE(2),
    CANCEL(3);

    private final Integer value;

    TaskStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
