package kd.epm.eb.formplugin.excel.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;

/**
 * The values and rights the Excel add-in's formulas read.
 */
public class ExcelQueryValue {

    private static final ExcelQueryValue INSTANCE = new ExcelQueryValue();

    private ExcelQueryValue() {
    }

    public static ExcelQueryValue getInstance() {
        return INSTANCE;
    }

    /**
     * The members of every dimension of the model ("modelId") the user may read, in the business
     * model "bizScopeId" when one is given, each marked when the user may also write it; a model
     * manager may write every member.
     */
    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long busModelId = IDUtils.toLong(param.get("bizScopeId"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<ExcelPermissionEntity> rights = new ArrayList<>();
        for (Dimension dimension : modelCache.getDimensionList()) {
            Set<Long> readIds = DimMembPermHelper.getPermMembIds(dimension.getNumber(), modelId, busModelId, DimMembPermType.READ, true);
            Set<Long> writeIds = DimMembPermHelper.getPermMembIds(dimension.getNumber(), modelId, busModelId, DimMembPermType.WRITE, true);
            for (Member member : dimension.getAllMembers()) {
                if (readIds != null && !readIds.contains(member.getId())) {
                    continue;
                }
                ExcelPermissionEntity right = new ExcelPermissionEntity();
                right.setDimensionNumber(dimension.getNumber());
                right.setMemberId(member.getId());
                right.setMemberNumber(member.getNumber());
                right.setWrite(writeIds == null || writeIds.contains(member.getId()));
                rights.add(right);
            }
        }
        return rights;
    }
}
