package kd.epm.eb.formplugin.utils;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;

/**
 * Numbers given by the code rule of an entity.
 */
public class CodeRuleUtil {

    private CodeRuleUtil() {
    }

    /** The next number of a new row of the entity, created now (dateField holds its creation date). */
    public static String getCodeRuleNumber(String entity, String dateField) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set(dateField, TimeServiceHelper.now());
        return CodeRuleServiceUtils.getNumberStringList(entity, Collections.singletonList(row)).get(0);
    }
}
