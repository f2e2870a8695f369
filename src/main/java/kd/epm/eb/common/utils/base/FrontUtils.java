package kd.epm.eb.common.utils.base;

/**
 * Names the front end uses for the pojos it exchanges: the simple class name with a lower-case
 * first letter.
 */
public class FrontUtils {

    private FrontUtils() {
    }

    public static String getNameString(Class<?> clazz) {
        String name = clazz.getSimpleName();
        return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
