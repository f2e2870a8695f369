/*
 * Uses the shared control model from the classpath through a cache for model 1. The first test
 * feeds three detail rows to initDetailDataGroup with an entry config that maps the entity and
 * account columns to dimensions. It then asks for sums and row indexes at parent and leaf members.
 * The second test inserts approval records straight into the tables and asks isNextBillRecordNew
 * which bill's approval ranks newer.
 */
package kd.epm.eb.business.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.epm.eb.business.applybill.util.ApplyBillAggHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.DetailMembBillData;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * Apply-bill detail rows (Entity, Account, amount in units of 10): rows on a non-leaf member are
 * dropped, the rest are summed per member subtree.
 */
public class ApplyBillAggHelperTest {

    /**
     * Cache of model 1, rebuilt in every setup after the data reset.
     */
    private IModelCacheHelper cache;

    @BeforeEach
    public void setUp() throws Exception {
        // Resetting first gives each test the same model data and clears records inserted by an
        // earlier test.
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        cache = ModelCacheContext.getOrCreate(1L, true);
    }

    private static Object[] row(long id, long entity, long account, String amount) {
        // Index 0 holds the id, 2 the bill number AP-1, 8 the entity id, 9 the account id and 10
        // the amount; these indexes match columnIndex below.
        return new Object[] {id, null, "AP-1", "1", null, null, null, null, entity, account, new BigDecimal(amount)};
    }

    @Test
    public void detailRowsAreSummedPerSubtree() {
        NumberColumn amount = new NumberColumn();
        amount.setKey("amount");
        EntryTemplateConfig config = new EntryTemplateConfig();
        // The single numeric column is listed among the currency keys, so it is the one scaled by
        // the unit.
        config.setEntryColumns(Collections.<BaseColumn>singletonList(amount));
        config.setDimKeysList(Arrays.asList("entity", "account"));
        config.setNotTreeDimKeys(new ArrayList<>());
        Map<String, Integer> columnIndex = new HashMap<>();
        columnIndex.put("entity", 8);
        columnIndex.put("account", 9);
        columnIndex.put("amount", 10);
        config.setColumnIndex(columnIndex);
        Map<String, String> dims = new HashMap<>();
        dims.put("entity", "Entity");
        dims.put("account", "Account");
        config.setColumnMapDimNum(dims);
        config.setCurrencyColumnKeys(Collections.singleton("amount"));

        // Row 3 sits on entity 1100, which is not a leaf, so only rows 1 and 2 are kept, as the
        // size check of two shows.
        List<Object[]> rows = new ArrayList<>(Arrays.asList(row(1, 1101, 1201, "10"), row(2, 1101, 1202, "5"), row(3, 1100, 1201, "7")));
        DetailMembBillData billData = new DetailMembBillData();
        ApplyBillAggHelper helper = ApplyBillAggHelper.getInstance();
        // BigDecimal.TEN is the unit, so the kept amounts 10 and 5 read back as 100 and 50.
        helper.initDetailDataGroup(billData, rows, cache, new HashMap<>(), BigDecimal.TEN, config);
        assertEquals(2, billData.getAllRowData().size());

        Map<String, String> all = new HashMap<>();
        all.put("entity", "E0");
        all.put("account", "A0");
        // At E0 and A0 both kept rows fall in the subtree, giving (10 + 5) × 10 = 150; compareTo
        // ignores scale where equals would not.
        assertEquals(0, new BigDecimal(150).compareTo(helper.getData(all, billData, Collections.singleton("amount"), config).get("amount")));
        Map<String, String> office = new HashMap<>(all);
        office.put("account", "A2");
        // A2 covers only row 2, giving 5 × 10 = 50.
        assertEquals(0, new BigDecimal(50).compareTo(helper.getData(office, billData, Collections.singleton("amount"), config).get("amount")));
        // That same row is at index 1 of the kept detail rows.
        assertEquals(Collections.singletonList(1), helper.getDetailRowDataIndex(office, config.getDimKeysList(), columnIndex, billData));
    }

    @Test
    public void newestApprovalOfATemplateAndDimensionGroup() throws Exception {
        // All four records carry fdim1 'Entity!5', which matches the group pair (Entity, 5).
        // AP-NEW has the latest approval date, AP-OLD has two earlier ones, and AP-MID is on
        // template 901.
        HostData.runSql("insert into t_eb_centralappadjrecord (fid, fapprovebillno) values (1, 'AP-OLD'), (2, 'AP-NEW'), (3, 'AP-MID'), (4, 'AP-OLD');"
                + "insert into t_eb_centralappadjentity (fid, fapprovedate, ftemplate, fdim1) values (1, '2026-01-10 00:00:00', 900, 'Entity!5'),"
                + " (2, '2026-03-10 00:00:00', 900, 'Entity!5'), (3, '2026-02-10 00:00:00', 901, 'Entity!5'), (4, '2026-02-10 00:00:00', 900, 'Entity!5')");
        ApplyBillAggHelper helper = ApplyBillAggHelper.getInstance();
        List<Pair<String, Long>> group = Collections.singletonList(Pair.of("Entity", 5L));
        // AP-OLD's second approval, read after AP-NEW's and older than it, does not outrank it
        assertTrue(helper.isNextBillRecordNew("AP-OLD", "AP-NEW", group, 900L));
        // With the bills swapped, the first bill is the newer one, so the answer is false.
        assertFalse(helper.isNextBillRecordNew("AP-NEW", "AP-OLD", group, 900L));
        // AP-MID belongs to another template; another member group finds no record
        assertFalse(helper.isNextBillRecordNew("AP-OLD", "AP-MID", group, 900L));
        // No fdim1 value matches the pair Entity and 6.
        assertFalse(helper.isNextBillRecordNew("AP-OLD", "AP-NEW", Collections.singletonList(Pair.of("Entity", 6L)), 900L));
    }
}
