// Stand-in for the host platform's API: reflection helpers.
package kd.bos.orm.util;

import java.lang.reflect.AccessibleObject;

public class ReflectionUtils {
    private ReflectionUtils() {
    }

    public static void makeAccessible(AccessibleObject member) {
        member.setAccessible(true);
    }
}
