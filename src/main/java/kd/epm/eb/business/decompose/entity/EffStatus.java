package kd.epm.eb.business.decompose.entity;

/** The status of a decompose scheme: only a started scheme may be decomposed. */
public enum EffStatus {
    START("1");

    private final String number;

    EffStatus(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
