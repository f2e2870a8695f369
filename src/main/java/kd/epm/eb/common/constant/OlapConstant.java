/*
 * Maps the number of each system dimension to the column of the OLAP data log tables that holds
 * its member. The map is filled once by the static block when the class loads, and getFieldMap
 * hands out that same HashMap, so every caller shares one instance and sees any change another
 * caller makes to it.
 */
package kd.epm.eb.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The columns that hold the members of the system dimensions in the OLAP data log tables.
 */
public class OlapConstant {

    /**
     * Keyed by SysDimensionEnum.getNumber(); a dimension not put here, such as a user-defined one,
     * has no entry, so get returns null for it.
     */
    private static final Map<String, String> FIELD_MAP = new HashMap<>();

    static {
        FIELD_MAP.put(SysDimensionEnum.Entity.getNumber(), "forgunitid");
        FIELD_MAP.put(SysDimensionEnum.Account.getNumber(), "faccountid");
        FIELD_MAP.put(SysDimensionEnum.BudgetPeriod.getNumber(), "fbgperiodid");
        FIELD_MAP.put(SysDimensionEnum.Year.getNumber(), "fyearid");
        FIELD_MAP.put(SysDimensionEnum.Period.getNumber(), "fperiodid");
        FIELD_MAP.put(SysDimensionEnum.Currency.getNumber(), "fcurrencyid");
        FIELD_MAP.put(SysDimensionEnum.Scenario.getNumber(), "fscenarioid");
        FIELD_MAP.put(SysDimensionEnum.Version.getNumber(), "fversionid");
        FIELD_MAP.put(SysDimensionEnum.AuditTrail.getNumber(), "fatid");
        FIELD_MAP.put(SysDimensionEnum.ChangeType.getNumber(), "fctid");
        FIELD_MAP.put(SysDimensionEnum.DataType.getNumber(), "fdtid");
        FIELD_MAP.put(SysDimensionEnum.InternalCompany.getNumber(), "ficid");
        FIELD_MAP.put(SysDimensionEnum.Process.getNumber(), "fprocessid");
        FIELD_MAP.put(SysDimensionEnum.Metric.getNumber(), "fmetricid");
    }

    private OlapConstant() {
    }

    public static Map<String, String> getFieldMap() {
        return FIELD_MAP;
    }
}
