package kd.epm.eb.common.utils.datagather;

/**
 * Settings of a data-gathering run, per thread: whether it only fetches, and how many organizations
 * one loading task takes.
 */
public class GlobalVar {

    public static final ThreadLocal<Boolean> fetch = new ThreadLocal<>();
    public static final ThreadLocal<Integer> splitSize = ThreadLocal.withInitial(() -> 50);

    private GlobalVar() {
    }
}
