/*
 * Keeps the ordering, active flag and access lists of budget application template schemes and
 * templates, working directly on the scheme table and through the query service. New schemes are
 * numbered from the highest existing sequence, and closing or reopening flips the active flag for
 * a batch of ids. Moving a scheme up or down first gives every scheme in the list a sequence if
 * any has none, then swaps sequence values with the adjacent scheme. The access methods resolve
 * the current user plus their user groups and grant everything in a model to a user with root
 * permission on it.
 */
package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 功能描述： 模板方案管理辅助类
 *
 */
public class BgApplyTempHelper {

    /**
     * Shared single instance; the class holds no fields, so callers share no state through it.
     */
    private static final BgApplyTempHelper instance = new BgApplyTempHelper();

    public static BgApplyTempHelper getInstance(){
        return instance;
    }

    /**
     * @param schemeListId 申请单模板方案列表
     * @return 最大值
     */
    public int queryApplySchemeMaxSeq(Long schemeListId){
        // Default of 1 is returned when the list id is null or 0 or the list has no schemes yet.
        int seq = 1;
        if(schemeListId == null || schemeListId == 0L){
            return seq;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("schemelist", "=", schemeListId));

        // Sorting by schemeseq descending with a limit of 1 reads only the highest sequence; for
        // example, if the highest is 5 the method returns 6.
        DataSet rst = QueryServiceHelper.queryDataSet("queryApplySchemeMaxSeq", "eb_bgapplyscheme",
                "id, schemeseq", builder.toArrays(), "schemeseq desc", 1);
        try {
            if(rst.hasNext()){
                seq = rst.next().getInteger("schemeseq") + 1;
            }
        } finally {
            if(rst != null){
                rst.close();
            }
        }
        return seq;
    }

    /**
     * 关闭申请单模板方案
     * @param schemeIds 申请单方案id
     * @param isClosed 是否关闭
     */
    public void setApplySchemeClosed(Long[] schemeIds, boolean isClosed){
        if(schemeIds == null || schemeIds.length == 0){
            return;
        }
        List<Object[]> params = new ArrayList<>(schemeIds.length);
        for(Long id : schemeIds){
            params.add(new Object[]{id});
        }

        DBRoute eb = DBRoute.of("epm");
        // Closing writes fisactive 0 and reopening writes 1; the batch runs one update per id,
        // each bound to the single placeholder.
        DB.executeBatch(eb, "update t_eb_bgapplyscheme set fisactive = " + (isClosed ? "0" : "1") + " where fid = ?", params);
    }

    /**
     * 向上移动申请单模板方案
     * @param schememListId 模板方案列表id
     * @param schememId 模板方案列表子方案id
     */
    public boolean up(Long schememListId, Long schememId){
        return move(schememListId, schememId, true);
    }

    /**
     * 向下移动模板方案
     */
    public boolean down(Long schememListId, Long schememId){
        return move(schememListId, schememId, false);
    }

    /**
     * Shared by up and down; it returns true only when a swap was written, so the first scheme
     * moved up or the last moved down gives false.
     */
    private boolean move(Long schememListId, Long schememId, boolean hasUp){
        boolean re = false;
        if(schememId == null || schememId == 0L){
            return re;
        }

        //判断是否有编号未进行设置的
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("schemelist", "=", schememListId));
        DataSet rst = null;
        Row row = null;
        List<Object[]> upSeqs = new ArrayList<>();
        Object[] seq = null;
        boolean isUpSeq = false;
        try {
            // First pass, ordered by number, collects {sequence, id} pairs so that each array fits
            // the placeholders of the batch update below.
            rst = QueryServiceHelper.queryDataSet("queryBgSchemeSeq", "eb_bgapplyscheme",
                    "id, schemeseq", builder.toArrays(),
                    "number");
            while (rst.hasNext()){
                row = rst.next();
                seq = new Object[]{row.getInteger("schemeseq"), row.getLong("id")};
                upSeqs.add(seq);
                if(row.getInteger("schemeseq") == 0){
                    isUpSeq = true;
                }
            }
            //修改
            if(isUpSeq && !upSeqs.isEmpty()){
                int in = upSeqs.size();
                for(int i = 0; i < in; i++){
                    seq = upSeqs.get(i);
                    seq[0] = i + 1;
                }
                DBRoute eb = DBRoute.of("epm");
                DB.executeBatch(eb, "update t_eb_bgapplyscheme set fschemeseq = ? where fid = ?", upSeqs);
            }
        } finally {
            if(rst != null){
                rst.close();
            }
        }
        // The filter is rebuilt because the builder was reused; the second query reads the
        // sequences as they stand after any renumbering.
        builder.clear();
        builder.add(new QFilter("schemelist", "=", schememListId));
        int index = 0;
        List<Object[]> tasks = new ArrayList<>();
        try {
            rst = QueryServiceHelper.queryDataSet("queryBgSchemeSeq", "eb_bgapplyscheme",
                    "id, number, schemeseq", builder.toArrays(),
                    "schemeseq");
            while (rst.hasNext()){
                row = rst.next();
                tasks.add(new Object[]{row.getLong("id"), row.getInteger("schemeseq")});
                if(schememId.compareTo(row.getLong("id")) == 0){
                    // Records the position of the target scheme in sequence order; pairs here are
                    // {id, sequence}, the reverse of the first pass.
                    index = tasks.size() - 1;
                }
            }
            if(hasUp){
                //向上移动
                if(index > 0){
                    //有可移动对象
                    Object[] task = tasks.get(index);
                    Object[] last = tasks.get(index - 1);
                    DBRoute eb = DBRoute.of("epm");
                    // The two updates exchange sequence values; for example, with sequences 1, 2,
                    // 3 and the target at 3, the target gets 2 and its predecessor gets 3.
                    DB.execute(eb, "update t_eb_bgapplyscheme set fschemeseq = ? where fid = ?", new Object[]{last[1], task[0]});
                    DB.execute(eb, "update t_eb_bgapplyscheme set fschemeseq = ? where fid = ?", new Object[]{task[1], last[0]});
                    re = true;
                }
            }else{
                //向下移动
                if(index < tasks.size() - 1){
                    //有可移动对象
                    Object[] task = tasks.get(index);
                    Object[] next = tasks.get(index + 1);
                    DBRoute eb = DBRoute.of("epm");
                    DB.execute(eb, "update t_eb_bgapplyscheme set fschemeseq = ? where fid = ?", new Object[]{next[1], task[0]});
                    DB.execute(eb, "update t_eb_bgapplyscheme set fschemeseq = ? where fid = ?", new Object[]{task[1], next[0]});
                    re = true;
                }
            }
        } finally {
            if(rst != null){
                rst.close();
            }
        }
        return re;
    }

    /**
     * 判断当前用户是否是专属申请单模板管理员
     */
    public Boolean isAdminTemplate(Long applyTemplateId,Long model) {
        Long userId = UserUtils.getUserId();
        Set<Long> userGroup = UserUtils.queryAllGroupByUserId(userId);
        // The user's own id is added to their groups so that assignments made directly to the user
        // and to any of their groups both match the in filter.
        userGroup.add(userId);
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, model)) {
            // 该用户拥有该模型权限,意味着不受专属模板限制
            return true;
        } else {
            QFilter qFilter=new QFilter("applytemplate", "=",applyTemplateId);
            qFilter.and("userid","in",userGroup);
            // Without root permission, access exists only if the template user entity has a row
            // for this template whose user is the current user or one of their groups.
            return QueryServiceHelper.exists("eb_templateuser_entity", new QFilter[] {qFilter});
        }
    }

    /**
     * 获取专属申请单模板
     */
    public Set<Long> getAdminApplyTemplate(Long model){
        Long userId = UserUtils.getUserId();
        Set<Long> userGroup = UserUtils.queryAllGroupByUserId(userId);
        userGroup.add(userId);
        Set<Long> set = new HashSet<Long>(16);
        // A user with root permission on the model gets the id of every application template in
        // the model.
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, model)) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_applytemplate", "id",
                    new QFBuilder("model", "=", model).toArrays());
            if (query != null) {
                for (DynamicObject dynamicObject : query) {
                    set.add(dynamicObject.getLong("id"));
                }
            }
        } else {
            QFBuilder qfBuilder = new QFBuilder("modelid", "=", model);
            // Otherwise only template user rows with type "1" are read, and their applytemplate
            // field gives the ids; duplicates from several matching groups merge in the set.
            qfBuilder.add("templatetype", "=", "1");
            qfBuilder.add("userid", "in", userGroup);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_templateuser_entity",
                    "applytemplate", qfBuilder.toArrays());
            if (query != null) {
                for (DynamicObject dynamicObject : query) {
                    set.add(dynamicObject.getLong("applytemplate"));
                }
            }
        }
        return set;
    }

    /**
     * Same pattern as getAdminApplyTemplate, but for templates in eb_templateentity: root users
     * get all of them in the model, others get the templateid of rows with type "0" assigned to
     * them or their groups.
     */
    public Set<Long> getAdminRpTemplate(Long model){
        Long userId = UserUtils.getUserId();
        Set<Long> userGroup = UserUtils.queryAllGroupByUserId(userId);
        userGroup.add(userId);
        Set<Long> set = new HashSet<Long>(16);
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, model)) {
            DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id",
                    new QFBuilder("model", "=", model).toArrays());
            if (query != null) {
                for (DynamicObject dynamicObject : query) {
                    set.add(dynamicObject.getLong("id"));
                }
            }
        } else {
            QFBuilder qfBuilder = new QFBuilder("modelid", "=", model);
            qfBuilder.add("templatetype", "=", "0");
            qfBuilder.add("userid", "in", userGroup);
            DynamicObjectCollection query = QueryServiceHelper.query("eb_templateuser_entity","templateid", qfBuilder.toArrays());
            if (query != null) {
                for (DynamicObject dynamicObject : query) {
                    set.add(dynamicObject.getLong("templateid"));
                }
            }
        }
        return set;
    }
}
