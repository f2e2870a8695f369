package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.Set;

/**
 * The state of one import run: its parameters, its result, the line being imported and the ids of
 * the current form's main-table rows that failed a check.
 */
public class DataModelInnerParam {

    private DataModelImportParam importParam;

    private DataModelImportResult result;

    private DataModelCurrentLine currentLine;

    private Set<Long> curMainTableErrIds;

    public DataModelImportParam getImportParam() {
        return importParam;
    }

    public void setImportParam(DataModelImportParam importParam) {
        this.importParam = importParam;
    }

    public DataModelImportResult getResult() {
        return result;
    }

    public void setResult(DataModelImportResult result) {
        this.result = result;
    }

    public DataModelCurrentLine getCurrentLine() {
        return currentLine;
    }

    public void setCurrentLine(DataModelCurrentLine currentLine) {
        this.currentLine = currentLine;
    }

    public Set<Long> getCurMainTableErrIds() {
        return curMainTableErrIds;
    }

    public void setCurMainTableErrIds(Set<Long> curMainTableErrIds) {
        this.curMainTableErrIds = curMainTableErrIds;
    }
}
