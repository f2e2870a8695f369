/*
 * Remembers in eb_userselect, per user and application number, the model and business model the
 * user last chose. It also picks a default model for new data: the page field, then that record if
 * still usable, then the first usable model by number. Reads and saves both derive the key from
 * the current user and queryApp, so a save updates the row getUserSelect finds when one exists.
 */
package kd.epm.eb.model.utils;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 用户在各应用上最近选择的模型（eb_userselect：用户、应用、模型、业务模型）
 */
public class UserSelectUtil {

    public static final String ENTITY = "eb_userselect";

    /**
     * 用户当前应用上的选择记录；没有时为 null
     */
    public static DynamicObject getUserSelect(IFormView view) {
        return QueryServiceHelper.queryOne(ENTITY, "id, model, businessmodel", new QFilter[] {
                new QFilter("user", "=", UserUtils.getUserId()), new QFilter("app", "=", ModelUtil.queryApp(view).getAppnum())});
    }

    /**
     * 新建数据后默认的模型：页面字段已有的模型，否则用户上次选择且仍可用的模型，否则应用下第一个可用的模型；都没有时为 0。
     * 可用：用户管理的模型，或模型权限直接或经角色授予用户的模型；onlyManage 时只取用户管理的模型。
     */
    public static Long getModelIdAfterCreateNewData(IFormView view, String modelKey, boolean onlyManage) {
        // A missing data model or key skips the page field; only a DynamicObject value ends the
        // search here.
        Object value = view.getModel() == null || modelKey == null ? null : view.getModel().getValue(modelKey);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        QFilter appFilter = ModelUtil.getModelQfilterByApp(view);
        // The managed-model set is new on each call, so adding permission-model ids to it below
        // changes nothing shared.
        Set<Long> permitted = MemberPermHelper.getLimitedModelListByUser();
        if (!onlyManage) {
            ApplicationTypeEnum app = ModelUtil.queryApp(view);
            // Without onlyManage, models granted through the entity's model permission or through
            // a role on epm_model also count as permitted.
            permitted.addAll(FunPermissionHelper.getEffectiveByPermModel(view.getEntityId(), app));
            permitted.addAll(FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", app));
        }
        DynamicObject select = getUserSelect(view);
        // With no record, 0L stands for no saved choice.
        Long saved = select == null ? 0L : IDUtils.toLong(select.get("model"));
        // The saved model must be both permitted and of the page's application; for example, a
        // saved model of another application fails the exists check and the search moves on.
        if (IDUtils.isNotEmptyLong(saved) && usable(saved, appFilter, permitted)) {
            return saved;
        }
        // Candidates come ordered by number, so the first usable model in number order wins.
        for (DynamicObject model : QueryServiceHelper.query("epm_model", "id", new QFilter[] {appFilter}, "number")) {
            Long modelId = model.getLong("id");
            if (usable(modelId, appFilter, permitted)) {
                return modelId;
            }
        }
        return 0L;
    }

    private static boolean usable(Long modelId, QFilter appFilter, Set<Long> permitted) {
        // contains runs first, so the database is queried only for permitted models.
        return permitted.contains(modelId) && QueryServiceHelper.exists("epm_model", new QFilter[] {new QFilter("id", "=", modelId), appFilter});
    }

    /**
     * 切换模型时记住用户的选择
     */
    public static void saveUserSelectWhenModelChange(IFormView view, Long modelId) {
        saveUserSelectBusinessModelId(view, modelId, null);
    }

    public static void saveUserSelectBusinessModelId(IFormView view, Long modelId, Long businessModelId) {
        DynamicObject select = getUserSelect(view);
        // An existing record is loaded and updated instead of adding a second row for the same
        // user and application.
        DynamicObject row = select == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
                : BusinessDataServiceHelper.loadSingle(select.getLong("id"), ENTITY);
        row.set("user", UserUtils.getUserId());
        row.set("app", ModelUtil.queryApp(view).getAppnum());
        row.set("model", modelId);
        // An explicit business model is stored. With none, a changed model clears the stored
        // business model and an unchanged one keeps it: saved model 5 with business model 9 loses
        // 9 on a switch to 6, but keeps it when 5 is saved again.
        if (businessModelId != null) {
            row.set("businessmodel", businessModelId);
        } else if (select != null && !Objects.equals(modelId, IDUtils.toLong(select.get("model")))) {
            row.set("businessmodel", null);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
