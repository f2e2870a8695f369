/*
 * Reads the t_eb_templateorg rows that link report templates to entity (organization) members
 * under one scheme, and turns them into permission sets. Each row holds a template id, an org id
 * and a range code. The public methods either return these rows as TemplateEntityDto objects or
 * expand each org into every member id its range covers, using the model cache helper's Entity
 * dimension. Expansion looks the org up by id in the given entity view, then asks for members by
 * its number and range. The class keeps no state between calls, and each method runs its own query
 * against the epm route.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.utils.IDUtils;

public class TemplateEntityPermHelper {

    /**
     * 根据schemeId过滤sql
     *
     * @param schemeId
     * @return
     */
    private SqlBuilder getFilterSchemeIdSql(Long schemeId) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The scheme id is bound as a parameter, and both the DTO list and the range map build on
        // this same three-column query.
        sqlBuilder.append("select ftemplateid,forgid,forgrange from t_eb_templateorg where fschemeid = ? ", schemeId);
        return sqlBuilder;
    }

    /**
     * 根据sqlBuilder查找
     * @param sqlBuilder
     * @return
     */
    private List<TemplateEntityDto> getTemplateEntityList(SqlBuilder sqlBuilder) {
        List<TemplateEntityDto> res = new ArrayList<>(16);
        // Try-with-resources closes the DataSet, which releases the cursor even when reading a row
        // throws.
        try (DataSet dataSet = DB.queryDataSet("queryTemplateOrgList", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateId = next.getLong("ftemplateid");
                Long orgId = next.getLong("forgid");
                Integer orgrange = next.getInteger("forgrange");
                // Rows with an empty template or org id are dropped, so callers never get a DTO
                // missing either key.
                if (IDUtils.isEmptyLong(templateId) || IDUtils.isEmptyLong(orgId)) {
                    continue;
                }
                TemplateEntityDto reportPreparationTemplateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
                res.add(reportPreparationTemplateEntityDto);
            }
        }
        return res;
    }


    /**
     * 封装体系下模板权限穿透之后的数组
     * schemeId 体系id
     * modelCacheHelper 模型管理助手
     * entityViewId 视图id
     * entityTemplateMap 这是对外返回的值 key 成员id(已穿透)  value 模板id(已去重) (不能为空)
     *
     */
    public Map<Long, Set<Long>> getTemplateEntityRangeMap(Long schemeId, IModelCacheHelper modelCacheHelper, Long entityViewId, Map<Long, Set<Long>> entityTemplateMap) {
        Map<Long, Set<Long>> res = new HashMap<>(16);
        // With no cache helper or no scheme, the empty map is returned and entityTemplateMap is
        // left untouched.
        if (modelCacheHelper == null || IDUtils.isEmptyLong(schemeId)) {
            return res;
        }
        SqlBuilder sqlBuilder = getFilterSchemeIdSql(schemeId);
        try (DataSet dataSet = DB.queryDataSet("queryTemplateOrgList", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long templateId = next.getLong("ftemplateid");
                Long orgId = next.getLong("forgid");
                Integer orgrange = next.getInteger("forgrange");
                if (IDUtils.isEmptyLong(templateId) || IDUtils.isEmptyLong(orgId)) {
                    continue;
                }
                // An org that the view cannot resolve is skipped, so its template gets no entry
                // unless another row adds one.
                Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, orgId);
                if (member == null) {
                    continue;
                }
                // Unlike parseEntityRange, there is no shortcut for the ONLY range here, so every
                // row goes through the cache lookup by member number and range.
                List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), orgrange);
                // Example: if template 7 has org 5 and its range expands to members 5, 6 and 8,
                // the result maps 7 to {5, 6, 8}, and entityTemplateMap gains 7 under keys 5, 6
                // and 8. A second row for template 7 adds to the same sets.
                Set<Long> entityIdSet = res.computeIfAbsent(templateId, t -> new HashSet<>(16));
                for (Member member1 : members) {
                    entityIdSet.add(member1.getId());
                    // 这里做成员对应模板id做映射
                    Set<Long> longs = entityTemplateMap.computeIfAbsent(member1.getId(), t -> new HashSet<>(16));
                    longs.add(templateId);
                }
            }
        }
        return res;
    }

    /**
     * 根据体系查询所有有效模板组织
     * @param schemeId
     * @return
     */
    public List<TemplateEntityDto> getTemplateEntityList(Long schemeId){
        List<TemplateEntityDto> res = new ArrayList<>(16);
        // An empty scheme id returns an empty list without querying.
        if(IDUtils.isEmptyLong(schemeId)){
            return res;
        }
        SqlBuilder filterSchemeIdSql = getFilterSchemeIdSql(schemeId);
        res = this.getTemplateEntityList(filterSchemeIdSql);
        return res;
    }

    /**
     * 查询体系下的组织及范围，按范围展开后返回组织id集合
     * @param schemeId
     * @param modelCacheHelper
     * @param entityViewId
     * @return
     */
    public Set<Long> getEntityPermInScheme(Long schemeId, IModelCacheHelper modelCacheHelper, Long entityViewId) {
        Set<Long> result = new HashSet<>(16);
        if (IDUtils.isEmptyLong(schemeId) || modelCacheHelper == null) {
            return result;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select forgid, forgrange from t_eb_templateorg where fschemeid = ? ", new Object[]{schemeId});
        // Grouping by org and range means each distinct pair is expanded once, even when many
        // templates share it. The set union then removes ids that overlap across ranges.
        sqlBuilder.append(" group by forgid, forgrange", new Object[0]);
        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long forgid = next.getLong("forgid");
                Integer forgrange = next.getInteger("forgrange");
                result.addAll(this.parseEntityRange(modelCacheHelper, entityViewId, forgid, forgrange));
            }
        }
        return result;
    }

    /**
     * 查询体系下的模板id集合
     * @param schemeId
     * @return
     */
    public Set<Long> getTemplatePermInScheme(Long schemeId) {
        Set<Long> result = new HashSet<>(16);
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Grouping returns each template id once for the given scheme.
        sqlBuilder.append("select ftemplateid from t_eb_templateorg where fschemeid = ? ", new Object[]{schemeId});
        sqlBuilder.append(" group by ftemplateid", new Object[0]);
        try (DataSet dataSet = DB.queryDataSet("getEntityPermInScheme", DBRoute.of("epm"), sqlBuilder)) {
            while (dataSet != null && dataSet.hasNext()) {
                Row next = dataSet.next();
                Long ftemplateid = next.getLong("ftemplateid");
                result.add(ftemplateid);
            }
        }
        return result;
    }

    /**
     * Expands one org into the member ids its range covers in the entity view. The ONLY range
     * returns the id as given without touching the cache; other ranges return an empty set when
     * the org is not found in the view.
     */
    public Set<Long> parseEntityRange( IModelCacheHelper modelCacheHelper,
                                                            Long entityViewId, Long entityId, Integer range) {
        Set<Long> result = new HashSet<>(16);
        if (RangeEnum.ONLY.getIndex() == range) {
            result.add(entityId);
            return result;
        }
        Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityId);
        if (member == null) {
            return result;
        }
        // The cache resolves the range from the member's number, so the id must first be mapped to
        // a member.
        List<Member> members = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, member.getNumber(), range);
        for (Member entityMember:members){
            result.add(entityMember.getId());
        }
        return result;
    }
}
