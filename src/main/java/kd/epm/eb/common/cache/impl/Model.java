package kd.epm.eb.common.cache.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * A model (epm_model) in the model cache, with its dimensions by number in sequence order.
 */
public class Model extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String reportType;
    private Long levelLong;
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>();

    /** A model of an epm_model row (id, number or shownumber, name, reporttype, level). */
    public static Model of(DynamicObject modelObj) {
        Model model = new Model();
        model.setId(modelObj.getLong("id"));
        String number = modelObj.getString("shownumber");
        model.setNumber(number == null || number.trim().isEmpty() ? modelObj.getString("number") : number);
        model.setName(modelObj.getString("name"));
        model.reportType = modelObj.getString("reporttype");
        Object level = modelObj.get("level");
        model.levelLong = level == null || level.toString().trim().isEmpty() ? null : Long.valueOf(level.toString().trim());
        return model;
    }

    public String getReportType() {
        return reportType;
    }

    public Long getLevelLong() {
        return levelLong;
    }

    /** True for a model of the EB application (report type EB). */
    public boolean isModelByEB() {
        return ApplicationTypeEnum.EB.getIndex().equals(reportType);
    }

    public void addDimension(Dimension dimension) {
        dimensions.put(dimension.getNumber(), dimension);
    }

    public Map<String, Dimension> getDimensions() {
        return dimensions;
    }

    public Dimension getDimension(String number) {
        return dimensions.get(number);
    }
}
