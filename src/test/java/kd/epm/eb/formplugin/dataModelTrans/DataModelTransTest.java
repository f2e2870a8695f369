/*
 * Round-trips a model through DataModelExportMain and DataModelImportMain over the HostData SQL
 * store. buildModel seeds model 1 before each test; a test exports, usually empties the store,
 * imports the file or the JSON object, and reads the tables back through rows. The import's
 * follow-up work runs on threads whose names start with "DataModelImportMain.", which
 * awaitFollowUps joins after every test and also in the middle of a test, before checking rights
 * that only that work grants.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.HostData;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.Export.Service.DataModelExportMain;
import kd.epm.eb.formplugin.dataModelTrans.Import.Service.DataModelImportMain;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A model exported to a file and imported into an empty store comes back under new ids with its
 * name and application, its dimension and members pointing at the new model; the import itself
 * grants the importing user the model, and its follow-up work makes the user manage it; a file
 * whose model already exists is refused without a target model; a member of a missing dimension
 * is reported and the import writes nothing.
 */
public class DataModelTransTest {

    /**
     * Seeds model 1 (number M1) with dimension 11, whose members live in t_eb_structofaccount, and
     * its members 101 (A01) and 102 (A02).
     */
    @BeforeEach
    public void buildModel() throws SQLException {
        HostData.reset();
        HostData.runSql("insert into t_eb_model (fid, fname, fnumber, freporttype, fshownumber) values (1, 'Model', 'M1', '1', 'M1');"
                + "insert into t_eb_dimension (fid, fmodelid, fnumber, fmembertable) values (11, 1, 'Account', 't_eb_structofaccount');"
                + "insert into t_eb_structofaccount (fid, fmodelid, fnumber) values (101, 1, 'A01'), (102, 1, 'A02');");
    }

    /** The import's follow-up work runs on its own threads: let it end before the store is reset. */
    @AfterEach
    public void awaitFollowUps() {
        // getAllStackTraces gives a snapshot of the live threads; each matching thread is waited
        // on for at most 10 seconds, so one that runs longer is left running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("DataModelImportMain.")) {
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    // An interrupt while waiting fails the test as an unchecked exception.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Every export in these tests names model 1, number M1, with the DEFAULT output type.
     */
    private static DataModelExportParam exportParam() {
        DataModelExportParam param = new DataModelExportParam();
        param.setModelid(1L);
        param.setModelNumber("M1");
        param.setExportType(OutputTypeEnum.DEFAULT);
        return param;
    }

    /**
     * Each result row becomes its first two columns as text joined by "/", so callers select two
     * columns: fid 1 with fshownumber M1 gives "1/M1".
     */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        DataSet dataSet = DB.queryDataSet("test", BgFormConstant.DBROUTE, sql);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            rows.add(row.getString(0) + "/" + row.getString(1));
        }
        return rows;
    }

    @Test
    public void exportThenImportIntoAnEmptyStore() {
        // No tips means the export found every member's dimension.
        DataModelImportResult exported = new DataModelExportMain().dataModelExport(exportParam());
        assertTrue(exported.getTipInfos().isEmpty(), exported.getTipInfos().toString());
        // After the reset the store holds no model M1, so the import creates it rather than
        // meeting an existing one.
        HostData.reset();

        DataModelImportParam importParam = new DataModelImportParam(false, "3");
        importParam.setFileUrl(exported.getOutFileUrl());
        importParam.setFileName("M1.json");
        importParam.setDatasourceId(1L);
        Set<Long> grantedAtOnce = new HashSet<>();
        // The anonymous subclass records the models the user's permission names at the moment the
        // follow-up work is entered, then runs the inherited follow-up.
        DataModelImportResult imported = new DataModelImportMain() {
            @Override
            protected void SyncProcessOther(DataModelImportResult result, DataModelImportParam param) {
                grantedAtOnce.addAll(FunPermissionHelper.getEffectiveByPermModel(null, ApplicationTypeEnum.EB));
                super.SyncProcessOther(result, param);
            }
        }.doSave(importParam);

        assertTrue(imported.isCreateSuc());
        // The add map counts the rows written per table: one model, one dimension and two members.
        assertEquals("{\"t_eb_model\":1,\"t_eb_dimension\":1,\"t_eb_structofaccount\":2}", JSON.toJSONString(imported.getAddMap()));
        List<String> model = rows("select fid, fshownumber from t_eb_model");
        assertEquals(1, model.size());
        String modelId = model.get(0).split("/")[0];
        // The new model's id differs from the exported id 1, while its show number M1 is kept.
        assertTrue(!"1".equals(modelId) && model.get(0).endsWith("/M1"), model.toString());
        assertEquals("[" + modelId + "/Model]", rows("select fid, fname from t_eb_model").toString());
        assertEquals("[" + modelId + "/Account]", rows("select fmodelid, fnumber from t_eb_dimension").toString());
        assertEquals("[" + modelId + "/A01, " + modelId + "/A02]",
                rows("select fmodelid, fnumber from t_eb_structofaccount order by fnumber").toString());
        // the model's permission names the importing user before the follow-up work starts; once it is done, the user manages the model
        assertTrue(grantedAtOnce.contains(Long.valueOf(modelId)), grantedAtOnce.toString());
        // Joined here, not only after the test, because the user manages the model only once the
        // follow-up work is done.
        awaitFollowUps();
        assertTrue(MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.EB).contains(Long.valueOf(modelId)), MemberPermHelper.getLimitedModelListByUser().toString());
    }

    @Test
    public void anEmptyReferenceIsImportedEmpty() throws SQLException {
        // Two checks whose group reference is null in the store the export reads.
        HostData.runSql("insert into t_eb_examine (fid, fmodelid, fnumber, fgroup) values (401, 1, 'X01', null), (402, 1, 'X02', null)");
        String json = new DataModelExportMain().dataModelJsonForAPI(exportParam());
        // The export writes the null reference as an empty string.
        assertTrue(json.contains("\"FGROUP\":\"\""), json);
        HostData.reset();

        DataModelImportParam importParam = new DataModelImportParam(false, "3");
        // Only the first empty FGROUP is turned into JSON null, so the import gets one null and
        // one empty string; both are stored as null.
        importParam.setJsonAllObject(JSON.parseObject(json.replaceFirst("\"FGROUP\":\"\"", "\"FGROUP\":null")));
        importParam.setDatasourceId(1L);
        DataModelImportResult imported = new DataModelImportMain().doSave(importParam);

        assertTrue(imported.isCreateSuc(), imported.getTipInfos().toString());
        assertEquals("[X01/null, X02/null]", rows("select fnumber, fgroup from t_eb_examine order by fnumber").toString());
    }

    @Test
    public void aModelThatExistsNeedsATargetModel() {
        // The store is not reset here, so model M1 still exists when the import runs.
        String json = new DataModelExportMain().dataModelJsonForAPI(exportParam());
        DataModelImportParam importParam = new DataModelImportParam(false, "3");
        importParam.setJsonAllObject(JSON.parseObject(json));
        importParam.setDatasourceId(1L);

        KDBizException error = assertThrows(KDBizException.class, () -> new DataModelImportMain().doSave(importParam));
        assertTrue(error.getMessage().contains("已经存在"), error.getMessage());
        // The refused import leaves the table with the original model 1 alone.
        assertEquals("[1/M1]", rows("select fid, fshownumber from t_eb_model").toString());
    }

    @Test
    public void aMemberOfAMissingDimensionIsReportedAndNotImported() throws SQLException {
        // Member E01 names dimension 99, which the seed does not hold.
        HostData.runSql("insert into t_eb_structofent (fid, fmodelid, fdimensionid, fnumber) values (201, 1, 99, 'E01')");
        DataModelImportResult exported = new DataModelExportMain().dataModelExport(exportParam());
        // The export reports exactly one tip, and it names E01.
        assertEquals(1, exported.getTipInfos().size());
        assertTrue(exported.getTipInfos().get(0).toString().contains("E01"), exported.getTipInfos().toString());
        // Empties the member table so that the last check shows whether the import wrote E01 back.
        HostData.runSql("delete from t_eb_structofent");

        // This import names model 1 as both the model the file came from and the model to write
        // into.
        DataModelImportParam importParam = new DataModelImportParam(true, "1");
        importParam.setFileUrl(exported.getOutFileUrl());
        importParam.setFileName("M1.json");
        importParam.setFromModelID(1L);
        importParam.setToModelID(1L);
        DataModelImportResult imported = new DataModelImportMain().doSave(importParam);

        // The import reports error data and no creation, and the member table stays empty, so
        // nothing was written.
        assertTrue(!imported.isCreateSuc() && imported.isHasErrorData());
        assertEquals("[]", rows("select fid, fnumber from t_eb_structofent").toString());
    }
}
