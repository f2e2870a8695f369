/*
 * Collects the options for importing a model: whether only validation runs, whether the target
 * model exists, the import type, SQL batch size, error handling flags, source and target model
 * ids, the source file and the parsed JSON. The only constructor demands the existence flag and
 * the import type, so those two are always supplied up front while the rest are filled through
 * setters. Field defaults are only-check off, batch 6000, break-import on, skip-errors off and a
 * fresh main-sub parameter object; the remaining object fields start as null.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubImportParam;

/**
 * 模型导入所需要的参数
 */
public class DataModelImportParam {

    //是否是仅仅校验数据
    private boolean onlyCheckDataValiad = false;
    //模型是否已经存在
    private boolean isExist;
    //导入方式
    private String importType;
    //sql拼接批
    private int sqlBatch = 6000;
    //是否中断导入操作
    private boolean isBreakImport = true;
    //是否跳过错误数据
    private boolean isSkipErrData = false;
    //导入目标模型number
    private String toModelNumber;
    //导入的excel的url
    private String fileUrl;
    //导入excel的名称
    private String fileName;

    /**
     * Source model id with no default, so getFromModelID returns null until it is set; as a boxed
     * Long it must be null-checked before unboxing.
     */
    private Long fromModelID;
    //目标模型
    private Long toModelID;

    /**
     * Boxed id with no default; unboxing it while it is still null throws NullPointerException.
     */
    private Long datasourceId;

    /**
     * Parsed JSON of the whole import; it stays null until setJsonAllObject is called, so readers
     * should check it before use.
     */
    private JSONObject jsonAllObject = null;
    //主子导入参数
    private DMMainSubImportParam mainSubImportParam = new DMMainSubImportParam();

    public DataModelImportParam(boolean isExist, String importType) {
        this.isExist = isExist;
        this.importType = importType;
    }

    public DMMainSubImportParam getMainSubImportParam() {
        return mainSubImportParam;
    }

    public void setMainSubImportParam(DMMainSubImportParam mainSubImportParam) {
        this.mainSubImportParam = mainSubImportParam;
    }


    public boolean isOnlyCheckDataValiad() {
        return onlyCheckDataValiad;
    }

    public void setOnlyCheckDataValiad(boolean onlyCheckDataValiad) {
        this.onlyCheckDataValiad = onlyCheckDataValiad;
    }


    public boolean isExist() {
        return isExist;
    }

    public void setExist(boolean exist) {
        isExist = exist;
    }

    public String getImportType() {
        return importType;
    }

    public void setImportType(String importType) {
        this.importType = importType;
    }

    public int getSqlBatch() {
        return sqlBatch;
    }

    /**
     * Stores the value as given with no range check, so a zero or negative batch size is accepted
     * here.
     */
    public void setSqlBatch(int sqlBatch) {
        this.sqlBatch = sqlBatch;
    }

    public boolean isBreakImport() {
        return isBreakImport;
    }

    public void setBreakImport(boolean breakImport) {
        isBreakImport = breakImport;
    }

    public boolean isSkipErrData() {
        return isSkipErrData;
    }

    public void setSkipErrData(boolean skipErrData) {
        isSkipErrData = skipErrData;
    }

    public String getToModelNumber() {
        return toModelNumber;
    }

    public void setToModelNumber(String toModelNumber) {
        this.toModelNumber = toModelNumber;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFromModelID() {
        return fromModelID;
    }

    public void setFromModelID(Long fromModelID) {
        this.fromModelID = fromModelID;
    }

    public Long getToModelID() {
        return toModelID;
    }

    public void setToModelID(Long toModelID) {
        this.toModelID = toModelID;
    }

    public Long getDatasourceId() {
        return datasourceId;
    }

    public void setDatasourceId(Long datasourceId) {
        this.datasourceId = datasourceId;
    }

    public JSONObject getJsonAllObject() {
        return jsonAllObject;
    }

    public void setJsonAllObject(JSONObject jsonAllObject) {
        this.jsonAllObject = jsonAllObject;
    }
}
