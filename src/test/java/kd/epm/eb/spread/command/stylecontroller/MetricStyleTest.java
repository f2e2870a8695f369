/*
 * Builds a template with Metric on the rows (Money, Rate, Note, Margin) and period M01 in one
 * column, lays it out with EbSpreadManager and runs SheetMetricDimStyleController on it. The four
 * metrics differ in datatype and use. After the controller runs, the test reads the format and
 * lock flag of each row's cell. The model is loaded and cached inside the test before the template
 * is built.
 */
package kd.epm.eb.spread.command.stylecontroller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.spread.command.stylecontroller.styleset.SheetMetricDimStyleController;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

import org.junit.jupiter.api.Test;

/**
 * Job 17: each metric row of a dynamic sheet gets the number format of its data type; a
 * calculated metric is locked.
 */
public class MetricStyleTest {

    private static DefaultDimension dimension(String number) {
        DefaultDimension dimension = new DefaultDimension();
        dimension.setNumber(number);
        return dimension;
    }

    /**
     * One row or column partition holding the given members of one dimension, in order; that order
     * decides which sheet row each member takes.
     */
    private static RowColPartition partition(String dim, String... members) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(dimension(dim));
        DefaultDimMember[] list = new DefaultDimMember[members.length];
        for (int i = 0; i < members.length; i++) {
            list[i] = new DefaultDimMember(null, members[i], members[i], 10);
        }
        entry.setMembers(Arrays.asList(list));
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    @Test
    public void formatsFollowTheMetricDataType() {
        HostData.reset();
        RequestContext.get().setUserId("7");
        // Money, Rate and Note differ only in datatype. Margin has Money's datatype but a
        // different use value.
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_modelmanager\":[{\"id\":1,\"model\":1,\"user\":7}],"
                + "\"epm_dimension\":[{\"id\":11,\"number\":\"Metric\",\"model\":1,\"dseq\":1,\"membermodel\":\"epm_metricmembertree\"},"
                + "{\"id\":12,\"number\":\"BudgetPeriod\",\"model\":1,\"dseq\":2,\"membermodel\":\"epm_bperiodmembertree\"}],"
                + "\"epm_metricmembertree\":[{\"id\":101,\"number\":\"Money\",\"model\":1,\"datatype\":\"1\",\"use\":\"1\",\"dseq\":1},"
                + "{\"id\":102,\"number\":\"Rate\",\"model\":1,\"datatype\":\"3\",\"use\":\"1\",\"dseq\":2},"
                + "{\"id\":103,\"number\":\"Note\",\"model\":1,\"datatype\":\"4\",\"use\":\"1\",\"dseq\":3},"
                + "{\"id\":104,\"number\":\"Margin\",\"model\":1,\"datatype\":\"1\",\"use\":\"2\",\"dseq\":4}],"
                + "\"epm_bperiodmembertree\":[{\"id\":301,\"number\":\"M01\",\"model\":1}]}");
        // The cache is built from the rows above before the template reads it.
        ModelCacheContext.getOrCreate(1L, true);
        DefaultTemplateModel model = new DefaultTemplateModel();
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setModelID(1L);
        model.setTemplateBaseInfo(baseInfo);
        model.getAreaRangeEntry().addRowdimension(dimension("Metric"));
        model.getAreaRangeEntry().addColdimension(dimension("BudgetPeriod"));
        model.getPartitionSetting().getRowPartition().add(partition("Metric", "Money", "Rate", "Note", "Margin"));
        model.getPartitionSetting().getColPartition().add(partition("BudgetPeriod", "M01"));
        EbSpreadManager manager = new EbSpreadManager();
        manager.buildReportManager(model);
        SpreadStyleControlContext context = new SpreadStyleControlContext(manager);
        // The template model is set on the context after it is built and before the controller
        // runs.
        context.setTemplateModel(model);

        new SheetMetricDimStyleController().control(context);

        ISheet sheet = manager.getEbook().getSheet(0);
        // Rows follow the partition order: row 1 Money, row 2 Rate, row 3 Note, row 4 Margin, each
        // in column 1 for M01.
        assertEquals("#,##0.00", ((StyleCell) sheet.getECell(1, 1)).getFormatter());
        assertEquals("0.00%", ((StyleCell) sheet.getECell(2, 1)).getFormatter());
        // Note, the text metric, gets the text format "@".
        assertEquals("@", ((StyleCell) sheet.getECell(3, 1)).getFormatter());
        // Money has use 1 and stays unlocked.
        assertFalse(((StyleCell) sheet.getECell(1, 1)).isLocked());
        // Margin matches Money in datatype and differs only in use, so that field alone locks its
        // row.
        assertTrue(((StyleCell) sheet.getECell(4, 1)).isLocked(), "calculated metric");
    }
}
