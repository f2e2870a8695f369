/*
 * Writes data locks through VersionCopyService and checks them in two places: the cell styles a
 * fixed report applies, and the rows in bgmd_datalock. Both tests load MODEL, a self-contained
 * model. The first test locks January of E1 for Budget while copying V1 to V2, builds a fixed
 * template on that viewpoint, renders it through FixReportProcess and reads the style log. The
 * second test locks Budget and then Actual, and expects a lock row for each. User 7 is set for the
 * report test, and the request context is replaced after every test.
 */
package kd.epm.eb.common.bgmddatalock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.versioncopy.VersionCopyLockEntity;
import kd.epm.eb.business.versioncopy.VersionCopyService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Data locks: a version copy locks a month of an entity (bgmd_datalock); a fixed report of that
 * entity, version, data type and audit trail then locks the month's cells and leaves the next
 * month free.
 */
public class BgmdDataLockTest {

    /**
     * User 7 is the model's manager through epm_modelmanager. Months 301 and 302 sit under FY2024,
     * and data types Budget and Actual have ids 601 and 602, the ids the second test queries.
     */
    private static final String MODEL = "{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
            + "\"epm_modelmanager\":[{\"id\":1,\"model\":1,\"user\":7}],"
            + "\"epm_dimension\":[{\"id\":11,\"number\":\"Entity\",\"model\":1,\"dseq\":1},{\"id\":12,\"number\":\"Account\",\"model\":1,\"dseq\":2},"
            + "{\"id\":13,\"number\":\"BudgetPeriod\",\"model\":1,\"dseq\":3},{\"id\":14,\"number\":\"Version\",\"model\":1,\"dseq\":4},"
            + "{\"id\":15,\"number\":\"Metric\",\"model\":1,\"dseq\":5},{\"id\":16,\"number\":\"DataType\",\"model\":1,\"dseq\":6},"
            + "{\"id\":17,\"number\":\"AuditTrail\",\"model\":1,\"dseq\":7}],"
            + "\"epm_metricmembertree\":[{\"id\":501,\"number\":\"Money\",\"name\":\"Money\",\"model\":1,\"datatype\":\"1\"}],"
            + "\"epm_entitymembertree\":[{\"id\":101,\"number\":\"E1\",\"name\":\"Org 1\",\"model\":1}],"
            + "\"epm_accountmembertree\":[{\"id\":201,\"number\":\"A1\",\"name\":\"Sales\",\"model\":1}],"
            + "\"epm_bperiodmembertree\":[{\"id\":300,\"number\":\"FY2024\",\"name\":\"2024\",\"model\":1},"
            + "{\"id\":301,\"number\":\"FY2024.M01\",\"name\":\"Jan\",\"parent\":300,\"model\":1},"
            + "{\"id\":302,\"number\":\"FY2024.M02\",\"name\":\"Feb\",\"parent\":300,\"model\":1}],"
            + "\"epm_versionmembertree\":[{\"id\":401,\"number\":\"V1\",\"name\":\"V1\",\"model\":1},{\"id\":402,\"number\":\"V2\",\"name\":\"V2\",\"model\":1}],"
            + "\"epm_datatypemembertree\":[{\"id\":601,\"number\":\"Budget\",\"name\":\"Budget\",\"model\":1},"
            + "{\"id\":602,\"number\":\"Actual\",\"name\":\"Actual\",\"model\":1}],"
            + "\"epm_audittrialmembertree\":[{\"id\":701,\"number\":\"AT1\",\"name\":\"AT1\",\"model\":1}]}";

    /**
     * Only numbers are set on the dimension and the member; no ids are filled in.
     */
    private static DefaultViewPointDimensionEntry viewPoint(String dim, String member) {
        DefaultViewPointDimensionEntry entry = new DefaultViewPointDimensionEntry();
        DefaultDimension dimension = new DefaultDimension();
        dimension.setNumber(dim);
        entry.setDimension(dimension);
        DefaultDimMember dimMember = new DefaultDimMember();
        dimMember.setNumber(member);
        entry.setMember(dimMember);
        return entry;
    }

    @AfterEach
    public void restoreUser() {
        // A new global request context drops the user id set during the test, so later tests do
        // not run as user 7.
        RequestContext.setGlobal(new RequestContext());
    }

    @Test
    public void reportLocksTheLockedMonth() {
        HostData.reset();
        FormView.reset();
        // The user is set before the data is loaded and the lock is written.
        RequestContext.get().setUserId("7");
        HostData.loadJsonText(MODEL);
        // The lock covers model 1 and business model 70, a copy from V1 to V2, data type Budget,
        // January only and entity E1.
        VersionCopyLockEntity lock = new VersionCopyLockEntity();
        lock.setModelId(1L);
        lock.setBusinessModelId(70L);
        lock.setSrcVersionNumber("V1");
        lock.setTarVersionNumber("V2");
        lock.setDataTypeNumbers(Collections.singletonList("Budget"));
        lock.setPeriodNumbers(Collections.singletonList("FY2024.M01"));
        // E1 is passed as a member object taken from the model cache of model 1, which is built
        // from MODEL.
        lock.setEntityMembers(Collections.singletonList(ModelCacheContext.getOrCreate(1L, true).getMember("Entity", "E1")));
        // doLock writes the bgmd_datalock rows that the report reads when it styles its cells.
        VersionCopyService.getInstance().doLock(lock);

        FixTemplateModel template = new FixTemplateModel();
        BgTemplate baseInfo = new BgTemplate();
        baseInfo.setId(900L);
        baseInfo.setNumber("FIX01");
        baseInfo.setModelID(1L);
        baseInfo.setDataunit("0");
        // Business model 70 matches the lock's business model.
        baseInfo.setBizModel(70L);
        template.setTemplateBaseInfo(baseInfo);
        // The viewpoint fixes five dimensions, and the area adds Account on rows and BudgetPeriod
        // on columns, so all seven dimensions of MODEL are set for each cell.
        for (String[] pair : new String[][]{{"Entity", "E1"}, {"Version", "V1"}, {"Metric", "Money"}, {"DataType", "Budget"}, {"AuditTrail", "AT1"}}) {
            template.addViewpointmembentry(viewPoint(pair[0], pair[1]));
        }
        MultiAreaSetting area = new MultiAreaSetting();
        // B2:D3 spans three columns and two rows: the first row holds the month headers, the first
        // column holds the account, and the remaining two cells are data.
        area.setAreaRange("B2:D3");
        area.setStartPosition("1:1");
        area.setRowdims(Collections.singletonList("Account"));
        area.setColdims(Collections.singletonList("BudgetPeriod"));
        // Row 0 of the area holds the two month numbers, in columns 1 and 2.
        area.getAreaSheet().getECell(0, 1).setValue("FY2024.M01");
        area.getAreaSheet().getECell(0, 2).setValue("FY2024.M02");
        // Row 1, column 0 holds A1, so the data cells are (1,1) for January and (1,2) for
        // February.
        area.getAreaSheet().getECell(1, 0).setValue("A1");
        template.getAreaRanges().add(area);
        Map<String, Object> params = new HashMap<>();
        params.put("formId", "eb_reportqueryprocess");
        FixReportProcess report = new FixReportProcess();
        FormShowParameter host = FormShowParameter.createFormShowParameter(params);
        // the query page's spread without its own plug-in
        host.setFormConfig(FormMetadataCache.getFormConfig("eb_reportqueryprocess"));
        host.getFormConfig().getPlugins().clear();
        // The view is shown and attached first; initialize and setTemplateModel then run against
        // it.
        report.setView(FormView.show(host, null));
        report.initialize();
        report.setTemplateModel(template);
        // Entries logged while showing and initializing are drained, so the next takeLog returns
        // only what afterCreateNewData writes.
        FormView.takeLog();
        report.afterCreateNewData(null);

        String styles = String.join("\n", FormView.takeLog());
        // The area starts at sheet row 1, column 1, so data cell (1,1), A1 × January, lands at
        // r:2, c:2; it must be styled as locked with that background.
        assertTrue(styles.contains("{r:2,c:2,rc:1,cc:1}] bkc=#FFF8E1 frc=#000000 fm=null locked=true"), styles);
        // Column 3 holds February's data cell, and no log line for it may be locked, so the lock
        // stays limited to the month written to bgmd_datalock.
        assertFalse(Arrays.stream(styles.split("\n")).anyMatch(line -> line.contains("c:3") && line.contains("locked=true")), styles);
    }

    @Test
    public void lockingOneDataTypeKeepsTheLocksOfAnother() {
        HostData.reset();
        HostData.loadJsonText(MODEL);
        // The two locks differ only in data type; the entity, month and versions are the same.
        for (String dataType : new String[]{"Budget", "Actual"}) {
            VersionCopyLockEntity lock = new VersionCopyLockEntity();
            lock.setModelId(1L);
            lock.setBusinessModelId(70L);
            lock.setSrcVersionNumber("V1");
            lock.setTarVersionNumber("V2");
            lock.setDataTypeNumbers(Collections.singletonList(dataType));
            lock.setPeriodNumbers(Collections.singletonList("FY2024.M01"));
            lock.setEntityMembers(Collections.singletonList(ModelCacheContext.getOrCreate(1L, true).getMember("Entity", "E1")));
            VersionCopyService.getInstance().doLock(lock);
        }
        // 601 is Budget and 602 is Actual in MODEL; both rows must exist, which shows the second
        // doLock leaves the first lock's rows in place.
        assertTrue(QueryServiceHelper.exists("bgmd_datalock", new QFilter[]{new QFilter("datatype", "=", 601L)}));
        assertTrue(QueryServiceHelper.exists("bgmd_datalock", new QFilter[]{new QFilter("datatype", "=", 602L)}));
    }
}
