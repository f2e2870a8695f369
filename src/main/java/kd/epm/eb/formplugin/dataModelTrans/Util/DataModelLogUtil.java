package kd.epm.eb.formplugin.dataModelTrans.Util;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.Entity.DataModelInnerParam;

/**
 * Logs what an import is about to write for a table.
 */
public class DataModelLogUtil {

    private static final Log log = LogFactory.getLog(DataModelLogUtil.class);

    private DataModelLogUtil() {
    }

    /**
     * Logs how many rows each statement of the table takes; when the import keeps its statements,
     * each statement goes into the result with its rows.
     */
    public static void doSizeLog(DataModelInnerParam innerParam, DataModelCurrentLine currentLine,
                                 Map<String, List<Object[]>> sqlValues, Map<String, String> sqlStrs) {
        boolean keep = DataModelCommon.getInstance().isSpecSqlBatch(innerParam.getImportParam());
        for (Map.Entry<String, List<Object[]>> entry : sqlValues.entrySet()) {
            DataModelUtil.doLog(currentLine.getTableName() + " " + entry.getKey() + " : " + entry.getValue().size(), log);
            String sql = sqlStrs.get(entry.getKey());
            if (keep && sql != null && !entry.getValue().isEmpty()) {
                innerParam.getResult().getSqlValues().put(sql, entry.getValue());
            }
        }
    }
}
