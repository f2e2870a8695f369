/*
 * Turns execution-analysis column settings into entry columns for each member, lays those columns
 * out under group names, and picks a suffix for copying a scheme. addColumn fills the colKeys map,
 * the group set and the column list passed to it. ApplyTemplateUtils.addFieldAps then turns the
 * columns into entry metadata. getCopyIndex reads existing numbers of the given entity and model.
 */
package kd.epm.eb.business.executeanalyse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.metadata.form.control.EntryAp;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.execanalyse.SchemeColSetting;

/**
 * Execution-analysis layout: one column per shown setting under a member's group, rate formats
 * as text, the scale from the number format; copies of a scheme get the next free suffix.
 */
public class ExecuteAnalyseUtilTest {

    /**
     * The show name is the number in upper case, which is why the metadata is expected to contain
     * "Travel-DIFF".
     */
    private static SchemeColSetting setting(String number, String formula, boolean show) {
        SchemeColSetting setting = new SchemeColSetting();
        setting.setNumber(number);
        setting.setShowName(number.toUpperCase());
        setting.setFormula(formula);
        setting.setShow(show);
        return setting;
    }

    @Test
    public void settingsBecomeGroupedEntryColumns() {
        // Of the four settings the hidden one is not shown, so a single member gives three
        // columns: budget, rate and diff.
        List<SchemeColSetting> settings = Arrays.asList(setting("budget", null, true), setting("rate", "{\"fm\":\"0.0%\"}", true),
                setting("hidden", null, false), setting("diff", "{\"fm\":\"0.000\"}", true));
        Map<String, String> colKeys = new HashMap<>();
        Set<String> groups = new HashSet<>();
        List<BaseColumn> columns = new ArrayList<>();
        ExecuteAnalyseUtil util = ExecuteAnalyseUtil.getInstance();
        // "Acc.01" becomes the key acc_01, and colKeys maps that key back to the member number as
        // given.
        util.addColumn(colKeys, settings, columns, "Acc.01", groups, "Travel");
        assertEquals("Acc.01", colKeys.get("acc_01"));
        // "ACC.01" yields the same key acc_01, and the column count stays at three, so this second
        // call adds no columns.
        util.addColumn(colKeys, settings, columns, "ACC.01", groups, "Travel again");
        assertEquals(3, columns.size());
        assertEquals("entryentity_acc_01_budget", columns.get(0).getKey());
        // The "0.0%" format turns the rate into a text column, while "0.000" gives the diff column
        // a scale of 3.
        assertTrue(columns.get(1) instanceof TextColumn);
        assertEquals(3, ((NumberColumn) columns.get(2)).getScale());

        EntryAp entryAp = new EntryAp();
        Map<String, List<String>> grouped = new HashMap<>();
        ApplyTemplateUtils.addFieldAps(entryAp, grouped, columns, true, null);
        // All three columns sit under "Travel", the group name from the first call.
        assertEquals(3, grouped.get("Travel").size());
        String metadata = entryAp.createControl().get("columns").toString();
        assertTrue(metadata.contains("Travel-DIFF") && metadata.contains("scale=3"), metadata);
        assertEquals(FieldTypeEnum.NumberField, columns.get(0).getFieldtype());
    }

    @Test
    public void copyGetsTheNextFreeSuffix() {
        HostData.reset();
        // In model 1 the numbers EXcopy, EXcopy2 and EXcopyA exist; EXcopy9 belongs to model 2 and
        // must not affect the result.
        HostData.loadJsonText("{\"eb_examine\":[{\"id\":81,\"number\":\"EXcopy\",\"model\":1},{\"id\":82,\"number\":\"EXcopy2\",\"model\":1},"
                + "{\"id\":83,\"number\":\"EXcopyA\",\"model\":1},{\"id\":84,\"number\":\"EXcopy9\",\"model\":2}]}");
        // With copy, copy2 and copyA already taken after "EX" in model 1, the expected suffix is
        // copy3.
        assertEquals("copy3", ExecuteAnalyseUtil.getInstance().getCopyIndex("EX", "eb_examine", 1L));
        // No number starts with "EY", so the plain "copy" suffix is returned.
        assertEquals("copy", ExecuteAnalyseUtil.getInstance().getCopyIndex("EY", "eb_examine", 1L));
    }
}
