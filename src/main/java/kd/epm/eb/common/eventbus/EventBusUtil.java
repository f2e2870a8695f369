package kd.epm.eb.common.eventbus;

import com.google.common.eventbus.EventBus;

/**
 * The event bus of the budgeting app: events posted reach the handlers registered for their type.
 */
public class EventBusUtil {

    private static final EventBus BUS = new EventBus("epm-eb");

    private EventBusUtil() {
    }

    public static void register(Object handler) {
        BUS.register(handler);
    }

    public static void post(Object event) {
        BUS.post(event);
    }
}
