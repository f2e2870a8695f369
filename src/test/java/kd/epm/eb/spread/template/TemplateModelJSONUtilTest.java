/*
 * Writes a dynamic template model to text with toJSONString and reads it back with
 * parseITemplateModel. The checks confirm that the concrete model and member classes, base info,
 * dimension-view ids, page, viewpoint and row-partition members all survive the trip. A fixed
 * template written by FixtemplateSerializerUtil.toJson must also be readable through
 * parseITemplateModel, which has to pick FixTemplateModel from that text. Empty and plain text
 * give null. One malformed text carrying the classNameMap key throws NullPointerException instead.
 */
package kd.epm.eb.spread.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

import org.junit.jupiter.api.Test;

/**
 * Job 19: a template model is stored as text and read back with its concrete classes; a fixed
 * template's own stored form is read through the fixed-template serializer.
 */
public class TemplateModelJSONUtilTest {

    /**
     * Only the number is set, and it is the key later used by getDimemsionViews and
     * retrieveQuoteMembers.
     */
    private static DefaultDimension dimension(String number) {
        DefaultDimension dimension = new DefaultDimension();
        dimension.setNumber(number);
        return dimension;
    }

    /**
     * The number is passed as both the second and third constructor arguments, and the first is
     * null; only getNumber and getScope are checked after reading.
     */
    private static DefaultDimMember member(String number, int scope) {
        return new DefaultDimMember(null, number, number, scope);
    }

    @Test
    public void dynamicTemplateRoundTrip() {
        DefaultTemplateModel model = new DefaultTemplateModel();
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setNumber("RPT01");
        // The model id is set only on the base info, yet read.getModelId() is expected to give 9
        // after the round trip.
        baseInfo.setModelID(9L);
        model.setTemplateBaseInfo(baseInfo);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(dimension("Entity"));
        // A page entry collects members one at a time, a viewpoint entry holds a single member,
        // and a row/column entry takes a whole list.
        page.addOneMember(member("E1", 50));
        model.addPagemembentry(page);
        DefaultViewPointDimensionEntry view = new DefaultViewPointDimensionEntry();
        view.setDimension(dimension("Version"));
        view.setMember(member("V1", 10));
        model.addViewpointmembentry(view);
        DefaultRowColDimensionEntry account = new DefaultRowColDimensionEntry();
        account.setDimension(dimension("Account"));
        account.setMembers(Arrays.asList(member("A1", 10), member("A2", 10)));
        RowColPartition rows = new RowColPartition();
        rows.addOneRowColDimensionEntry(account);
        model.getPartitionSetting().getRowPartition().add(rows);
        // Account is both a row-partition dimension and an area-range row dimension, yet
        // getRowcolDims is expected to list it only once.
        model.getAreaRangeEntry().addRowdimension(dimension("Account"));
        model.getDimemsionViews().put("Entity", 77L);

        String text = TemplateModelJSONUtil.toJSONString(model);
        ITemplateModel read = TemplateModelJSONUtil.parseITemplateModel(text);

        // The exact class is checked, so the reader must rebuild DefaultTemplateModel and not just
        // some ITemplateModel.
        assertEquals(DefaultTemplateModel.class, read.getClass());
        assertEquals("RPT01", read.getTemplateBaseInfo().getNumber());
        assertEquals(9L, read.getModelId());
        assertEquals(77L, read.getDimemsionViews().get("Entity"));
        // Members must come back as DefaultDimMember with their scope intact: 50 here, as set on
        // E1.
        assertEquals(DefaultDimMember.class, read.getPagemembentry().get(0).getMembers().get(0).getClass());
        assertEquals(50, read.getPagemembentry().get(0).getMembers().get(0).getScope());
        assertEquals("V1", read.getViewpointmembentry().get(0).getMember().getNumber());
        // A1 and A2 must keep their order within the row partition entry.
        assertEquals(Arrays.asList("A1", "A2"), Arrays.asList(read.getPartitionSetting().getRowPartition().get(0)
                .getRowColDimensionEntries().get(0).getMembers().get(0).getNumber(),
                read.getPartitionSetting().getRowPartition().get(0).getRowColDimensionEntries().get(0).getMembers().get(1).getNumber()));
        assertEquals(Arrays.asList("Account"), read.getRowcolDims());
        // Under Entity, the quote members hold only the page member E1.
        assertEquals(Arrays.asList("E1"), Arrays.asList(read.retrieveQuoteMembers().get("Entity").toArray()));
    }

    @Test
    public void fixedTemplateStoredFormIsReadBack() {
        FixTemplateModel model = new FixTemplateModel();
        MultiAreaSetting area = new MultiAreaSetting();
        area.setAreaRange("B3:D6");
        area.setRowdims(Collections.singletonList("Account"));
        area.setColdims(Collections.singletonList("BudgetPeriod"));
        // Row 0, column 1 is a column header (M01) and row 1, column 0 is a row header (A1) inside
        // the area sheet.
        area.getAreaSheet().getECell(0, 1).setValue("M01");
        area.getAreaSheet().getECell(1, 0).setValue("A1");
        model.getAreaRanges().add(area);

        // The text comes from the fixed-template serializer, not from
        // TemplateModelJSONUtil.toJSONString, yet the same parse entry point must recognise it.
        ITemplateModel read = TemplateModelJSONUtil.parseITemplateModel(FixtemplateSerializerUtil.toJson(model));

        assertEquals(FixTemplateModel.class, read.getClass());
        // The start of "B3:D6" is the part before the colon.
        assertEquals("B3", read.getAreaRanges().get(0).getAreaRangeStart());
        // Row dimensions come first, then column dimensions.
        assertEquals(Arrays.asList("Account", "BudgetPeriod"), read.getRowcolDims());
        // A1, from column 0, counts as a member of the row dimension Account; M01, from row 0,
        // counts as a member of the column dimension BudgetPeriod.
        assertTrue(read.retrieveQuoteMembers().get("Account").contains("A1"));
        assertTrue(read.retrieveQuoteMembers().get("BudgetPeriod").contains("M01"));
    }

    @Test
    public void emptyOrBrokenTextGivesNothing() {
        assertNull(TemplateModelJSONUtil.parseITemplateModel(""));
        assertNull(TemplateModelJSONUtil.parseITemplateModel("not a template"));
        // This text is not rejected with null like the two above; it throws NullPointerException.
        assertThrows(NullPointerException.class, () -> TemplateModelJSONUtil.parseITemplateModel("\"classNameMap\":\"{}\"classNameMap"));
    }
}
