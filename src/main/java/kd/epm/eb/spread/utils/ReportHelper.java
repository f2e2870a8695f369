/*
 * Caches and invalidates per-page dimension relation data, checks whether a report scheme is
 * closed, and sets a button's unit caption. Both relation getters work the same way. The first
 * call on a page stores a generated session id in the page cache under a fixed key. The result is
 * then stored in the loading cache under that key prefix plus the session id plus the process id.
 * The matching remove method must use the same page cache so that it rebuilds the same key.
 * Relation data is built from the template stored in the page cache under bgtemplate_info.
 */
package kd.epm.eb.spread.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.spread.template.BgTemplate;

public class ReportHelper {

    /**
     * Returns false when the id is null or no matching row exists; otherwise the answer depends
     * only on the first row's status.
     */
    public static boolean isRptSchemeClosed(Long schemeAssignId) {

        if (schemeAssignId == null) {
            return false;
        }

        // Joins the scheme assignment to its scheme through the scheme id, so the status read is
        // the scheme's own, not the assignment's.
        String sql = "select top 1 rs.fstatus from t_eb_rptscheme rs, t_eb_schemeassign sa where rs.fid = sa.fschemeid and sa.fid = ? ";
        try (DataSet rst = DB.queryDataSet("isRptSchemeClosed", DBRoute.of("epm"), sql, new Object[] { schemeAssignId })) {
            
            Integer status = null;
            
            if (rst.hasNext()) {
                status = rst.next().getInteger("fstatus");
            } else {
                return false;
            }
            
            // a scheme status of 0 counts as closed
            if (status != null && status == 0 ) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Does nothing when the view or button key is null; otherwise it rewrites the button text from
     * a resource format filled with a unit label.
     */
    public static void refreshBtnUnitStyle(int dataUnit, IFormView formView, String btnKey) {
        if (formView == null || btnKey == null) {
            return;
        }
        String unitName = "";
        // Only the listed values pick a label; any other value leaves the label empty, so the
        // formatted text has nothing in its placeholder.
        switch(dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractReportPlugin_0", "epm-eb-spread", new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractReportPlugin_1", "epm-eb-spread", new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractReportPlugin_2", "epm-eb-spread", new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractReportPlugin_3", "epm-eb-spread", new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractReportPlugin_4", "epm-eb-spread", new Object[0]);
        }
        Map<String, Object> language = new HashMap<>();
        Map<String, Object> parm = new HashMap<>();
        // Only the zh_CN entry of the text map is set.
        language.put("zh_CN", ResManager.loadResFormat("%1元表", "AbstractReportPlugin_5", "epm-eb-spread", new Object[] { unitName }));
        parm.put("text", language);
        formView.updateControlMetadata(btnKey, parm);
    }

    /**
     * Builds the same key as getDimMemRelationMap; if no session id was stored, string
     * concatenation puts the text "null" in its place.
     */
    public static void removeDimMemRelationCache(IPageCache pageCache, Long processId) {
        String sessionId = pageCache.get("CacheKey_dimMemRelataionMap");
        CacheUtils.loadingCacheInvalidate("CacheKey_dimMemRelataionMap" + sessionId + processId);
    }

    public static void removeDimRelationCache(IPageCache pageCache, Long processId) {
        String sessionId = pageCache.get("CacheKey_dimRelataionMap");
        CacheUtils.loadingCacheInvalidate("CacheKey_dimRelataionMap" + sessionId + processId);
    }

    /**
     * Returns an empty map, without caching it, when the view, its page cache or the process id is
     * null, or when no template info is stored.
     */
    public static Map<String, Map<RelationMember, Set<RelationMember>>> getDimMemRelationMap(IFormView view, Long processId) {
        Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMap = new HashMap(16);
        if (view != null) {
            IPageCache pageCache = view.getPageCache();
            if (pageCache != null && processId != null) {
                // The session id ties the cache entry to this page; with session id "abc" and
                // process 42, the key is the prefix followed by "abc42".
                String sessionId = pageCache.get("CacheKey_dimMemRelataionMap");
                if (StringUtils.isEmpty(sessionId)) {
                    sessionId = GlobalIdUtil.genStringId();
                    pageCache.put("CacheKey_dimMemRelataionMap", sessionId);
                }

                // A cache hit returns the stored map itself, and the template is not read again.
                Map<String, Map<RelationMember, Set<RelationMember>>> dimMemRelationMapCache = (Map)CacheUtils.loadingCacheGet("CacheKey_dimMemRelataionMap" + sessionId + processId);
                if (dimMemRelationMapCache != null) {
                    return dimMemRelationMapCache;
                } else {
                    String bgTemplateInfoJson = pageCache.get("bgtemplate_info");
                    if (!StringUtils.isEmpty(bgTemplateInfoJson)) {
                        BgTemplate templateBaseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplateInfoJson);
                        Long modelId = templateBaseInfo.getModelID();
                        Long bizModel = templateBaseInfo.getBizModel();
                        // Unlike the relation map, member relations also depend on the page's
                        // current period.
                        Long periodId = IDUtils.toLong(pageCache.get("CURRENT_PERIOD"));
                        // When the template's flag is not exactly "1", an empty relation list is
                        // passed instead of the template's relations.
                        if ("1".equals(templateBaseInfo.getIsDimRelation())) {
                            List<Long> dimRelations = templateBaseInfo.getDimRelations();
                            dimMemRelationMap = DimensionRelationUtils.getRelationMemberMap(modelId, dimRelations, bizModel, periodId);
                        } else {
                            dimMemRelationMap = DimensionRelationUtils.getRelationMemberMap(modelId, new ArrayList(10), bizModel, periodId);
                        }

                        // Stored under the same key that was used for the lookup, so the next call
                        // for this page and process hits the cache until removeDimMemRelationCache
                        // invalidates it.
                        CacheUtils.loadingCachePut("CacheKey_dimMemRelataionMap" + sessionId + processId, dimMemRelationMap);
                        return dimMemRelationMap;
                    } else {
                        return dimMemRelationMap;
                    }
                }
            } else {
                return dimMemRelationMap;
            }
        } else {
            return dimMemRelationMap;
        }
    }

    /**
     * Mirrors getDimMemRelationMap with its own session-id key, but builds relations from model
     * and business model only, with no period.
     */
    public static Map<String, List<String>> getDimRelationMap(IFormView view, Long processId) {
        Map<String, List<String>> dimRelationMap = new HashMap(16);
        if (view != null) {
            IPageCache pageCache = view.getPageCache();
            if (pageCache != null && processId != null) {
                String sessionId = pageCache.get("CacheKey_dimRelataionMap");
                if (StringUtils.isEmpty(sessionId)) {
                    sessionId = GlobalIdUtil.genStringId();
                    pageCache.put("CacheKey_dimRelataionMap", sessionId);
                }

                Map<String, List<String>> dimRelationMapCache = (Map)CacheUtils.loadingCacheGet("CacheKey_dimRelataionMap" + sessionId + processId);
                if (dimRelationMapCache != null) {
                    return dimRelationMapCache;
                } else {
                    String bgTemplateInfoJson = pageCache.get("bgtemplate_info");
                    if (!StringUtils.isEmpty(bgTemplateInfoJson)) {
                        BgTemplate templateBaseInfo = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplateInfoJson);
                        Long modelId = templateBaseInfo.getModelID();
                        Long bizModel = templateBaseInfo.getBizModel();
                        if ("1".equals(templateBaseInfo.getIsDimRelation())) {
                            List<Long> dimRelations = templateBaseInfo.getDimRelations();
                            dimRelationMap = DimensionRelationUtils.getRelationMap(modelId, bizModel, dimRelations);
                        } else {
                            // An empty relation list is passed when the template does not mark
                            // dimension relations with "1".
                            dimRelationMap = DimensionRelationUtils.getRelationMap(modelId, bizModel, new ArrayList(10));
                        }

                        // Cached under this page's session id and the process id;
                        // removeDimRelationCache builds the same key to drop it.
                        CacheUtils.loadingCachePut("CacheKey_dimRelataionMap" + sessionId + processId, dimRelationMap);
                        return dimRelationMap;
                    } else {
                        return dimRelationMap;
                    }
                }
            } else {
                return dimRelationMap;
            }
        } else {
            return dimRelationMap;
        }
    }
}
