package kd.epm.eb.common.utils;

/**
 * Collects the steps of a task with the milliseconds each took, for one log line.
 */
public class LogStats {

    private final StringBuilder text;
    private long last = System.currentTimeMillis();

    public LogStats(String prefix) {
        text = new StringBuilder(prefix == null ? "" : prefix);
    }

    public void addInfo(String info) {
        long now = System.currentTimeMillis();
        text.append(info).append('(').append(now - last).append("ms) ");
        last = now;
    }

    public void add(String info) {
        addInfo(info);
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
