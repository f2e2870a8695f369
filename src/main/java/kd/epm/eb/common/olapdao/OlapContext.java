package kd.epm.eb.common.olapdao;

/**
 * The save context of the current thread's OLAP writes.
 */
public class OlapContext {

    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();

    private OlapContext() {
    }

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }

    public static void clearSaveDataContext() {
        SAVE_DATA_CONTEXT.remove();
    }
}
