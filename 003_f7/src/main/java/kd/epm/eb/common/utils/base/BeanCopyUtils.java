package kd.epm.eb.common.utils.base;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Copies the properties of one bean to another.
 */
public class BeanCopyUtils {

    private BeanCopyUtils() {
    }

    public static void copyProperties(Object source, Object target) {
        try {
            PropertyUtils.copyProperties(target, source);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
