/*
 * Carries the settings for exporting one model: which model (id, number, name), whether exported
 * data is checked for completeness, whether output is interrupted, the output type, model
 * parameters, id filters and main-sub export options. It has no logic of its own; a caller fills
 * it through the setters and export code reads it back through the getters. Defaults are set at
 * field level: validation is on, interruption is off and a main-sub parameter object already
 * exists, while every other object field is null until set.
 */
package kd.epm.eb.formplugin.dataModelTrans.Entity;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub.DMMainSubExportParam;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;

/**
 * 模型导出参数
 */
public class DataModelExportParam {

    //模型id
    private Long modelid;
    //模型number
    private String modelNumber;
    //模型name
    private String modelName;
    //是否对导出数据进行数据完整性校验
    private boolean isCheckDataValiad = true;
    //是否中断输出
    private boolean isBreakOutput = false;
    //导出方式
    private OutputTypeEnum exportType;
    //模型参数
    private ModelParam modelParam;

    /**
     * Sets of Long ids keyed by string; it has no default, so getFilterMaps returns null until a
     * map is set, and the map kept is the caller's own reference, not a copy.
     */
    private Map<String, Set<Long>> filterMaps;
    //主子导出参数
    private DMMainSubExportParam mainSubExportParam = new DMMainSubExportParam();

    public DMMainSubExportParam getMainSubExportParam() {
        return mainSubExportParam;
    }

    public void setMainSubExportParam(DMMainSubExportParam mainSubExportParam) {
        this.mainSubExportParam = mainSubExportParam;
    }

    public boolean isBreakOutput() {
        return isBreakOutput;
    }

    public void setBreakOutput(boolean breakOutput) {
        isBreakOutput = breakOutput;
    }

    public boolean isCheckDataValiad() {
        return isCheckDataValiad;
    }

    public void setCheckDataValiad(boolean checkDataValiad) {
        isCheckDataValiad = checkDataValiad;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public Map<String, Set<Long>> getFilterMaps() {
        return filterMaps;
    }

    public void setFilterMaps(Map<String, Set<Long>> filterMaps) {
        this.filterMaps = filterMaps;
    }

    public OutputTypeEnum getExportType() {
        return exportType;
    }

    public void setExportType(OutputTypeEnum exportType) {
        this.exportType = exportType;
    }

    public ModelParam getModelParam() {
        return modelParam;
    }

    public void setModelParam(ModelParam modelParam) {
        this.modelParam = modelParam;
    }
}
