/*
 * Classifies the calling application or model against ApplicationTypeEnum values and narrows list
 * queries to dimension members the user may write. The is* checks share one pattern: they resolve
 * the app id from the form's show parameter. If that lookup throws KDBizException, a model id of 0
 * answers false, and any other id compares the model's cached report type with the enum's index.
 * The other helpers derive a start column and a default bill type from model or form data.
 */
package kd.epm.eb.formplugin.bgadjust.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;

/**
 * 经营规划业务相关的工具类
 */
public class AdjustUtil {


    private AdjustUtil() {
    }


    public static boolean isBgm(IFormView iformView, long modelId) {
        // Both BGM and BGMD count as a match here, while isEB and isBG each accept a single value.
        try {
            // 经营规划相关单据中使用的app要求为bgm
            String appnumber = iformView.getFormShowParameter().getAppId();
            ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(appnumber, iformView);
            return ApplicationTypeEnum.BGM == app || ApplicationTypeEnum.BGMD == app;
        } catch (KDBizException e) {
            // With id 0 the fallback has no model to consult, so it answers false without touching
            // the model cache.
            if (modelId == 0) {
                return false;
            }
            // The fallback compares the report type with getIndex() of each enum value rather than
            // with the app number.
            String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
            return ApplicationTypeEnum.BGM.getIndex().equals(reportType) || ApplicationTypeEnum.BGMD.getIndex().equals(reportType);
        }
    }
    
    public static boolean isEB(IFormView iformView, long modelId) {
        try {
            String appnumber = iformView.getFormShowParameter().getAppId();
            return ApplicationTypeEnum.EB == ApplicationTypeEnum.getEnumByNumber(appnumber, iformView);
        } catch (KDBizException e) {
            if (modelId == 0) {
                return false;
            }
            String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
            return ApplicationTypeEnum.EB.getIndex().equals(reportType);
        }
    }

    /**
     * Adds a number-in filter limited to members of dimNumber that the user may write in this
     * model and business model, and merges any existing number-in filter by intersection. Example:
     * writable members A, B and C with an existing filter number in (B, D) leave a single filter,
     * number in (B).
     */
    public static void setWriteDimMemFilter(List<QFilter> qFilters, Long modelId, Long bizModelId, String dimNumber) {
        // 只能录入有写权限的成员
        Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, DataPermTypeEnum.WRITE, true);
        if (Objects.isNull(writePermMembIds)) { // 为空时不做权限过滤
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<Member> members = modelCacheHelper.getDimension(dimNumber).getMemberByIds(writePermMembIds);
        Set<String> numbers;
        // A null member list leaves an empty set, which is still added as the in-list below.
        if (members == null) {
            numbers = new HashSet<>(16);
        } else {
            numbers = members.stream().map(m -> m.getNumber()).collect(Collectors.toSet());
        }
        // The model cache context is cleared once the member numbers have been read.
        ModelCacheContext.remove();

        // 已有 number in (...) 的过滤条件时，移除并与有权限的成员取交集
        Set<String> numbersQfilter = getNumbersQfilter(qFilters);
        // Only a non-empty set of existing values narrows the permitted set; with none, every
        // writable number is kept.
        if (numbersQfilter.size() > 0)  {
            numbers.retainAll(numbersQfilter);
        }
        qFilters.add(new QFilter("number", "in", numbers));
    }

    /**
     * Removes from qFilters every number-in filter that has no nested filters and at least one
     * value, and returns the union of their de-duplicated values as strings. Filters with nests or
     * no values stay in the list and add nothing. Example: number in (A) and number in (A, B) are
     * both removed and yield {A, B}.
     */
    private static Set<String> getNumbersQfilter(List<QFilter> qFilters) {
        Set<String> numbers = new HashSet<>(16);
        qFilters.removeIf(q -> {
            if ("number".equals(q.getProperty()) && "in".equals(q.getCP())) {
                List<QFilter.QFilterNest> nests = q.getNests(false);
                if (nests == null || nests.size() == 0) {
                    Object[] inValues = QFilterUtil.getWithoutDuplicateInValues(q.getValue());
                    if ((null != inValues) && (inValues.length > 0)) {
                        for (Object o : inValues) {
                            numbers.add(o.toString());
                        }
                        return true;
                    }
                }
            }
            return false;
        });
        return numbers;
    }

    public static boolean isBG(IFormView iformView, long modelId) {
        try {
            String appnumber = iformView.getFormShowParameter().getAppId();
            return ApplicationTypeEnum.BG == ApplicationTypeEnum.getEnumByNumber(appnumber, iformView);
        } catch (KDBizException e) {
            if (modelId == 0) {
                return false;
            }
            String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
            return ApplicationTypeEnum.BG.getIndex().equals(reportType);
        }
    }
    /**
     * 判断当前模型的报表类型是否为BG
     */
    public static boolean isBGModel(long modelId) {
        if (modelId == 0) {
            return false;
        }
        String reportType = ModelCacheContext.getOrCreate(modelId).getModelobj().getReportType();
        return ApplicationTypeEnum.BG.getIndex().equals(reportType);
    }

    /**
     * 获取经营规划模块的报表开始的列数
     */
    public static int getBgmStartIndex(long modelId) {
        // 16 is the default start column, and a model whose report type is BG starts at 14. Model
        // id 0 keeps 16 because isBGModel returns false for it.
        int startIndex = 16;
        if (isBGModel(modelId)){
            startIndex = 14;
        }
        return startIndex;
    }

    /**
     * billtype为空时默认为调整单
     */
    public static String getFormType(IDataModel iDataModel) {
        String formType = (String)iDataModel.getValue("billtype");
        // Only null is replaced; an empty string is returned as is.
        if (formType==null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        return formType;
    }

}
