/*
 * Reports the outcome of a model import: per-key add and update counts, SQL parameter rows, tip
 * messages, whether error data was found, the error result file location and whether the import
 * succeeded. It is a plain holder; import code sets the values and callers read them back.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据模型导入的结果
 */
public class DataModelImportResult {

    //需要新增的数据条数
    private Map<String, Integer> addMap;
    //需要更新的数据条数
    private Map<String, Integer> updateMap;
    //sql参数集合
    private Map<String, List<Object[]>> sqlValues;
    //提示信息
    private List<Object> tipInfos;
    //key:table表名  value：tip提示信息-》 key:提示语言key    value:提示内容
    private Map<String, Map<String, List<Object>>> tipInfoMap = new LinkedHashMap<>(16);
    //是否存在错误数据
    private boolean hasErrorData = false;
    //错误结果文件地址
    private String outFileUrl;
    //是否导入成功
    private boolean createSuc;

    /**
     * False until set, since Java initialises boolean fields to false.
     */
    public boolean isCreateSuc() {
        return createSuc;
    }

    public void setCreateSuc(boolean createSuc) {
        this.createSuc = createSuc;
    }

    /**
     * Starts as an empty LinkedHashMap, so unless replaced through setTipInfoMap, tables come back
     * in the order they were first added; the other maps here stay null until set.
     */
    public Map<String, Map<String, List<Object>>> getTipInfoMap() {
        return tipInfoMap;
    }

    public void setTipInfoMap(Map<String, Map<String, List<Object>>> tipInfoMap) {
        this.tipInfoMap = tipInfoMap;
    }

    public boolean isHasErrorData() {
        return hasErrorData;
    }

    public void setHasErrorData(boolean hasErrorData) {
        this.hasErrorData = hasErrorData;
    }

    public String getOutFileUrl() {
        return outFileUrl;
    }

    public void setOutFileUrl(String outFileUrl) {
        this.outFileUrl = outFileUrl;
    }

    public Map<String, Integer> getAddMap() {
        return addMap;
    }

    public void setAddMap(Map<String, Integer> addMap) {
        this.addMap = addMap;
    }

    public Map<String, Integer> getUpdateMap() {
        return updateMap;
    }

    public void setUpdateMap(Map<String, Integer> updateMap) {
        this.updateMap = updateMap;
    }

    /**
     * Each string key maps to a list of Object arrays; null until setSqlValues is called.
     */
    public Map<String, List<Object[]>> getSqlValues() {
        return sqlValues;
    }

    public void setSqlValues(Map<String, List<Object[]>> sqlValues) {
        this.sqlValues = sqlValues;
    }

    public List<Object> getTipInfos() {
        return tipInfos;
    }

    public void setTipInfos(List<Object> tipInfos) {
        this.tipInfos = tipInfos;
    }
}
