/*
 * Builds a dynamic template in code, with Entity on the page, Account rows A and A1 and a
 * BudgetPeriod column M01. EbSpreadManager and PageViewPanelDraw lay it out. The page-level lock
 * controller runs next, and then the cell-level one unless the page controller stopped the
 * command. Setup loads a small model with user 7 as manager and rebuilds the model cache before
 * any sheet is built. The test then reads sheet cells by row and column and checks whether each is
 * locked.
 */
package kd.epm.eb.spread.command.lockcontroller;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.spread.command.lockcontroller.lockcell.NoLeafCellLockController;
import kd.epm.eb.spread.command.lockcontroller.lockcell.PageViewDimNoLeafController;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 15: on a dynamic sheet the rows of parent members are locked, and a parent member on the
 * page locks the whole sheet.
 */
public class DynamicSheetLockTest {

    @BeforeEach
    public void model() {
        HostData.reset();
        // User 7 becomes the current user and, through the manager row below, a manager of model
        // 1.
        RequestContext.get().setUserId("7");
        // E and A are parents, since E1, A1 and A2 name them as parent; the only period, M01, has
        // no children.
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_modelmanager\":[{\"id\":1,\"model\":1,\"user\":7}],"
                + "\"epm_dimension\":[{\"id\":11,\"number\":\"Entity\",\"model\":1,\"dseq\":1,\"membermodel\":\"epm_entitymembertree\"},"
                + "{\"id\":12,\"number\":\"Account\",\"model\":1,\"dseq\":2,\"membermodel\":\"epm_accountmembertree\"},"
                + "{\"id\":13,\"number\":\"BudgetPeriod\",\"model\":1,\"dseq\":3,\"membermodel\":\"epm_bperiodmembertree\"}],"
                + "\"epm_entitymembertree\":[{\"id\":100,\"number\":\"E\",\"name\":\"Group\",\"model\":1,\"dseq\":1},"
                + "{\"id\":101,\"number\":\"E1\",\"name\":\"Org 1\",\"model\":1,\"parent\":100,\"dseq\":2}],"
                + "\"epm_accountmembertree\":[{\"id\":200,\"number\":\"A\",\"name\":\"Profit\",\"model\":1,\"dseq\":1},"
                + "{\"id\":201,\"number\":\"A1\",\"name\":\"Sales\",\"model\":1,\"parent\":200,\"dseq\":2},"
                + "{\"id\":202,\"number\":\"A2\",\"name\":\"Costs\",\"model\":1,\"parent\":200,\"dseq\":3}],"
                + "\"epm_bperiodmembertree\":[{\"id\":301,\"number\":\"M01\",\"name\":\"Jan\",\"model\":1}]}");
        // Rebuilt after the rows load so that the spread code sees these members.
        ModelCacheContext.getOrCreate(1L, true);
    }

    private static DefaultDimension dimension(String number) {
        DefaultDimension dimension = new DefaultDimension();
        dimension.setNumber(number);
        return dimension;
    }

    /**
     * Each call builds a fresh model and manager for the given page entity, so the two sheets in
     * the test do not share state.
     */
    private static EbSpreadManager build(String entity) {
        DefaultTemplateModel model = new DefaultTemplateModel();
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setNumber("DYN01");
        baseInfo.setModelID(1L);
        model.setTemplateBaseInfo(baseInfo);
        DefaultPageDimensionEntry page = new DefaultPageDimensionEntry();
        page.setDimension(dimension("Entity"));
        // The page holds a single member, the entity passed in.
        page.addOneMember(new DefaultDimMember(null, entity, entity, 10));
        model.addPagemembentry(page);
        model.getAreaRangeEntry().addRowdimension(dimension("Account"));
        model.getAreaRangeEntry().addColdimension(dimension("BudgetPeriod"));
        DefaultRowColDimensionEntry accounts = new DefaultRowColDimensionEntry();
        accounts.setDimension(dimension("Account"));
        // Parent A comes first and leaf A1 second, so they fall on sheet rows 1 and 2, where the
        // assertions read them.
        accounts.setMembers(Arrays.asList(new DefaultDimMember(null, "A", "A", 10), new DefaultDimMember(null, "A1", "A1", 10)));
        RowColPartition rows = new RowColPartition();
        rows.addOneRowColDimensionEntry(accounts);
        model.getPartitionSetting().getRowPartition().add(rows);
        DefaultRowColDimensionEntry periods = new DefaultRowColDimensionEntry();
        periods.setDimension(dimension("BudgetPeriod"));
        periods.setMembers(Collections.singletonList(new DefaultDimMember(null, "M01", "M01", 10)));
        RowColPartition cols = new RowColPartition();
        cols.addOneRowColDimensionEntry(periods);
        model.getPartitionSetting().getColPartition().add(cols);

        EbSpreadManager manager = new EbSpreadManager();
        manager.buildReportManager(model);
        // Draws the page view from the model before any lock controller runs.
        new PageViewPanelDraw(model, manager).buildWithOutView();
        SpreadLockContext context = new SpreadLockContext(manager, model);
        // When the page controller stops the command, the cell-level controller is skipped.
        new PageViewDimNoLeafController().control(context);
        if (!context.isStopcommand()) {
            new NoLeafCellLockController().control(context);
        }
        return manager;
    }

    @Test
    public void parentRowsAndParentPageMembersLock() {
        ISheet sheet = build("E1").getEbook().getSheet(0);
        // Cell (1, 1) is account A at M01; A has children, so its row is locked.
        assertTrue(((StyleCell) sheet.getECell(1, 1)).isLocked(), "row of parent A");
        // A1 has no children and stays open while the page member is the leaf E1.
        assertFalse(((StyleCell) sheet.getECell(2, 1)).isLocked(), "row of leaf A1");

        ISheet wholeSheet = build("E").getEbook().getSheet(0);
        // With the parent entity E on the page, even the leaf row A1 is locked.
        assertTrue(((StyleCell) wholeSheet.getECell(2, 1)).isLocked(), "parent entity on the page");
    }
}
