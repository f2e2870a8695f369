/*
 * Maps a page to its application and builds epm_model filters from it. queryApp resolves the
 * page's app id and falls back to EB, and the filter helpers match reporttype to that
 * application's index.
 */
package kd.epm.eb.model.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;

/**
 * 模型与应用
 */
public class ModelUtil {

    /**
     * 是否预算管理（BG）应用的模型
     */
    public static boolean isBGModel(Long modelId) {
        // A null model id is never BG; otherwise the model's report type must equal BG's index.
        return modelId != null && ApplicationTypeEnum.BG.getIndex().equals(CommonUtils.getReportType(modelId));
    }

    /**
     * 页面所属应用；识别不出时为预算编制（EB）
     */
    public static ApplicationTypeEnum queryApp(IFormView view) {
        String appId = view == null || view.getFormShowParameter() == null ? null : view.getFormShowParameter().getAppId();
        ApplicationTypeEnum app = appId == null ? null : ApplicationTypeEnum.getEnumByNumber(appId, view);
        // A missing view, show parameter or app id, or an app id no enum matches, all end at EB,
        // so this never returns null.
        return app == null ? ApplicationTypeEnum.EB : app;
    }

    /**
     * 模型（epm_model）按页面所属应用过滤
     */
    public static QFilter getModelQfilterByApp(IFormView view) {
        return new QFilter("reporttype", "=", queryApp(view).getIndex());
    }

    public static List<QFilter> getModelFilter(IFormView view) {
        // A new list holding one filter, so callers may add to it or hand it to a list filter
        // parameter.
        List<QFilter> filters = new ArrayList<>();
        filters.add(getModelQfilterByApp(view));
        return filters;
    }
}
