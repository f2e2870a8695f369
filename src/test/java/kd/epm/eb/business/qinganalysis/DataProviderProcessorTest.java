/*
 * Builds a light-analysis data source on model 1 with the Entity and Account dimensions and one
 * value field, then checks the column count of its metadata. Member lists are turned into text
 * cells by buildTextFieldCell, which also records each dimension's members into pageMembers. One
 * hand-made value cell is added, and process turns all the cells into rows. Members E1 and E2 with
 * A1 give two combinations, and only the one with a value survives as a row.
 */
package kd.epm.eb.business.qinganalysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.DataProviderProcessor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/**
 * A light-analysis data source over Entity x Account: member cells, then rows with a value column.
 */
public class DataProviderProcessorTest {

    @Test
    public void rowsOfMemberCombinations() throws Exception {
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        IModelCacheHelper model = ModelCacheContext.getOrCreate(1L, true);
        // The dimensions are listed in order, Entity then Account, followed by a single value
        // field config.
        DsDataModel dataModel = new DsDataModel(Arrays.asList(new DimensionDto("Entity"), new DimensionDto("Account")),
                Arrays.asList(new ValueFieldConfigDto("budget", "Budget")));
        DataProviderProcessor processor = new DataProviderProcessor(new QingAnalysisDS(1L, dataModel, true));
        // Only the total of seven columns is checked; how the two dimensions and the value field
        // divide into columns is left to buildQingMeta.
        assertEquals(7, processor.buildQingMeta("ds").getColumns().size());

        Map<String, List<Member>> members = new LinkedHashMap<>();
        members.put("Entity", Arrays.asList(model.getMember("Entity", "E1"), model.getMember("Entity", "E2")));
        members.put("Account", Arrays.asList(model.getMember("Account", "A1")));
        List<String> rowKeys = new ArrayList<>();
        Map<String, Set<String>> pageMembers = new LinkedHashMap<>();
        // rowKeys and pageMembers start empty and are filled by the call; the right side of the
        // returned pair holds the text cells.
        Pair<Integer, List<DataCell>> cells = processor.buildTextFieldCell(members, rowKeys, pageMembers, 0, 10);
        // The left value of the pair is asserted to be 6; the value cell added next also uses 6 as
        // its second argument.
        assertEquals(6, (int) cells.getLeft());
        List<DataCell> all = new ArrayList<>(cells.getRight());
        // A single value cell of 100 is added, so only one of the two member combinations carries
        // a number.
        all.add(new DataCell(1, 6, 100));
        processor.process(all, 2);
        // the second combination has no value and is filtered out as an empty row
        assertEquals(1, processor.getQingData().getRows().size());
        // Column 3 of the kept row is expected to hold the account number A1.
        assertEquals("A1", processor.getQingData().getRows().get(0)[3]);
        // Both entities are listed, including E2 whose row was dropped, so pageMembers reflects
        // the members requested rather than the rows kept.
        assertEquals(new LinkedHashSet<>(Arrays.asList("E1", "E2")), pageMembers.get("Entity"));
    }
}
