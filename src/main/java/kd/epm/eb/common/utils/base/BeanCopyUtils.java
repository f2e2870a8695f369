package kd.epm.eb.common.utils.base;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Copies the properties of one bean to another: into the first argument, from the second (as
 * RuleManageQueryOp fills a parsed formula token from the stored one).
 */
public class BeanCopyUtils {

    private BeanCopyUtils() {
    }

    public static void copyProperties(Object target, Object source) {
        try {
            PropertyUtils.copyProperties(target, source);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
