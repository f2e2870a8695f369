package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSON;

/**
 * Reads and writes the settings of a canvas item as the model of its kind.
 */
public class ModelHelper {

    private ModelHelper() {
    }

    /** The settings of the item as the model of its kind; null for an item without settings. */
    public static BaseModel getModel(CustomItem customItem) {
        if (customItem == null || customItem.getConfig() == null || customItem.getConfig().isEmpty()) {
            return null;
        }
        return JSON.parseObject(customItem.getConfig(), getModelClass(customItem.getType()));
    }

    /** Writes the model back as the item's settings. */
    public static void updateModel(CustomItem customItem, BaseModel model) {
        customItem.setConfig(JSON.toJSONString(model));
    }

    private static Class<? extends BaseModel> getModelClass(String type) {
        if ("chart".equals(type)) {
            return ChartModel.class;
        } else if ("biz".equals(type)) {
            return BizModel.class;
        } else if ("dupont".equals(type)) {
            return DupontModel.class;
        }
        return BaseModel.class;
    }
}
