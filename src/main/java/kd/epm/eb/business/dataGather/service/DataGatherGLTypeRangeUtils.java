/*
 * Normalizes a form id of an account to lower case before it is compared.
 */
package kd.epm.eb.business.dataGather.service;

/**
 * 总账行成员类型的表单标识
 */
public class DataGatherGLTypeRangeUtils {

    private static final DataGatherGLTypeRangeUtils instance = new DataGatherGLTypeRangeUtils();

    public static DataGatherGLTypeRangeUtils getInstance() {
        return instance;
    }

    private DataGatherGLTypeRangeUtils() {
    }

    /**
     * 科目的表单标识（统一为小写，与成员映射的业务基础资料比较）
     */
    public String getAccountFormId(String accountFormId) {
        // Null stays null. Lower-casing uses the JVM's default locale.
        return accountFormId == null ? null : accountFormId.toLowerCase();
    }
}
