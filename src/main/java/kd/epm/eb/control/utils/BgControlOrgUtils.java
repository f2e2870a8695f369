/*
 * Supplies the fixed org-unit view type that budget control uses for organisation lookups.
 */
package kd.epm.eb.control.utils;

/**
 * 预算控制使用的组织架构视图
 */
public class BgControlOrgUtils {

    /**
     * 预算组织视图：业务组织在组织架构（bos_org_structure）中按该视图查找，与映射组织使用的视图一致
     */
    public static Integer getOrgUnitType() {
        return Integer.valueOf(15);
    }
}
