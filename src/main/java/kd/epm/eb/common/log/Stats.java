/*
 * Collects a job's messages and timed steps and renders them as one log line. The job's clock
 * starts when the Stats is made, and each step's clock starts when createStatItem makes it.
 * Calling close on either fixes its cost, and a step left open prints "not closed". The output
 * lists messages before steps, each after "; ".
 */
package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/** Timings of the steps of one job, and messages about it, written as one log line. */
public class Stats {

    private final String name;
    private final long start = System.currentTimeMillis();
    private final List<String> messages = new ArrayList<>(16);
    private final List<StatItem> items = new ArrayList<>(16);
    /**
     * -1 marks not closed, and toString then leaves the cost out.
     */
    private long cost = -1;

    public Stats(String name) {
        this.name = name;
    }

    public void appendMessage(String message) {
        messages.add(message);
    }

    public StatItem createStatItem(String itemName) {
        StatItem item = new StatItem(itemName);
        items.add(item);
        return item;
    }

    /**
     * Can be called again; each call measures from construction, not from the last close.
     */
    public void close() {
        cost = System.currentTimeMillis() - start;
    }

    public String toString(String prefix) {
        StringBuilder text = new StringBuilder(prefix).append(name);
        if (cost >= 0) {
            text.append(" cost ").append(cost).append("ms");
        }
        for (String message : messages) {
            text.append("; ").append(message);
        }
        for (StatItem item : items) {
            text.append("; ").append(item);
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }

    public static class StatItem {

        private final String name;
        private final long start = System.currentTimeMillis();
        private final StringBuilder messages = new StringBuilder();
        private long cost = -1;

        StatItem(String name) {
            this.name = name;
        }

        public void append(String message) {
            // The leading space keeps each message apart from the cost text before it.
            messages.append(' ').append(message);
        }

        public void close() {
            cost = System.currentTimeMillis() - start;
        }

        @Override
        public String toString() {
            // e.g. a step "load" closed after 12 ms with append("rows=3") prints "load cost 12ms
            // rows=3".
            return name + (cost >= 0 ? " cost " + cost + "ms" : " not closed") + messages;
        }
    }
}
