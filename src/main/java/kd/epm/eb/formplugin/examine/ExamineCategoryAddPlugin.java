/*
 * Backs a dialog that adds or edits one node of the eb_examinecategory tree. When the form opens,
 * afterCreateNewData reads the clicked tree node, passed in as a serialized page parameter, and
 * fills the parent label, plus code and name when editing. Pressing OK runs saveCategory inside a
 * required transaction: code and name are validated, then either a new child record is saved under
 * the clicked node or the clicked node's name is updated. On success the dialog returns
 * "afterAddTreeNode" to its parent and closes. A validation failure only shows a tip and leaves
 * the dialog open.
 */
package kd.epm.eb.formplugin.examine;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 考核分类--新增树节点插件
 *
 */
public class ExamineCategoryAddPlugin extends MainSubAbstractFormPlugin {

    //确定按钮
    private static final String BUTTON_OK = "button_ok";
    //业务模型
    private static final String BUSINESS_MODEL_KEY = "businessmodel";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent label is display-only; it is filled from the clicked node, and in edit mode
        // it is overwritten below.
        super.getView().setEnable(false, "parentshow");
        FormShowParameter customParam = super.getView().getFormShowParameter();
        //获取父级节点的ID和名称
        TreeNode clickNode = (TreeNode) ObjectSerialUtil.deSerializedBytes((String) customParam.getCustomParam("clickNodePageParam"));
        // The node's data is a map; its "name" entry is the clicked node's label, which for a new
        // node is the parent of the record to be created.
        String parentName = ((LinkedHashMap) clickNode.getData()).get("name").toString();
        this.getModel().setValue("parentshow",parentName);//上级
        // In edit mode the clicked node is the record being edited, so its stored code and name
        // are loaded by the node's string id parsed as a long.
        if (Objects.equals(OperationStatus.EDIT, customParam.getStatus())) { //编辑
            String selectFields = "id,name,code,parent.name,businessmodel.name";
            String clickId = clickNode.getId();
            QFilter qf = new QFilter("id", "=", Long.valueOf(clickId));
            DynamicObject editObj = QueryServiceHelper.queryOne("eb_examinecategory", selectFields, new QFilter[]{qf});
            this.getModel().setValue("code", editObj.get("code"));
            this.getModel().setValue("name", editObj.get("name"));
            //上级
            String parentShow = editObj.getString("parent.name");
            // A top-level record has no parent name, so the label falls back to a localized "all"
            // text for new-style models and to the business model's name otherwise.
            if(StringUtils.isBlank(parentShow)){
                if(NewEbAppUtil.isNewEbModel(this.getModelId())){
                    parentShow = ResManager.loadKDString("全部","ExamineCategoryAddPlugin_13", "epm-eb-formplugin");
                }else{
                    parentShow = editObj.getString("businessmodel.name");
                }
            }
            this.getModel().setValue("parentshow",parentShow);
            // The code cannot be changed after creation; saveCategory's edit branch writes only
            // the name.
            this.getView().setEnable(false,"code");
            this.getPageCache().put("isSave","1");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is handled by click.
        this.addClickListeners(new String[]{BUTTON_OK});
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key){
            case BUTTON_OK: //保存
                // Both saves of an add (child and parent) run in one required transaction. Any
                // exception writes a failure log and marks rollback, so neither save persists,
                // then is rethrown as a business exception carrying only the original message.
                // Validation failures return normally, so nothing is rolled back and the dialog
                // stays open.
                TXHandle th = TX.required();
                try{
                    try{
                        this.saveCategory();
                    }catch (Exception e){
                        this.writeLog(ResManager.loadKDString("保存","ExamineCategoryAddPlugin_0", "epm-eb-formplugin"),
                                ResManager.loadKDString("分类保存失败","ExamineCategoryAddPlugin_1", "epm-eb-formplugin"));
                        th.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }finally {
                    // The handle is closed on every path, which commits unless rollback was
                    // marked.
                    if(th!=null){th.close();}
                }
                break;
            default:
                break;
        }
    }

    /**
     * 保存分类
     */
    private void saveCategory(){
        //1.校验编码
        String code = (String) this.getModel().getValue("code");
        // Code is validated before name, so only the first failing check's tip is shown.
        if(!this.checkCode(code)){
            return;
        }
        //2.校验名称
        String name = (String) this.getModel().getValue("name");
        if(!this.checkName(name)){
            return;
        }
        FormShowParameter customParam = this.getView().getFormShowParameter();
        //获取父级节点的ID和等级
        TreeNode clickNode = (TreeNode) ObjectSerialUtil.deSerializedBytes((String) customParam.getCustomParam("clickNodePageParam"));
        String clickId = clickNode.getId();
        // Level is read from the node's data map as text; it is parsed for the child's level and
        // compared as the string "2" below.
        String clickLevel = ((LinkedHashMap) clickNode.getData()).get("level").toString();
        long modelId = this.getModelId();
        // The business model id comes from the list's cached tree as a number of any width; a
        // missing value fails.
        long businessModelId = ((Number) customParam.getCustomParam(BUSINESS_MODEL_KEY)).longValue();
        // ADDNEW creates a child under the clicked node; every other status is treated as editing
        // the clicked node itself.
        if (Objects.equals(OperationStatus.ADDNEW, customParam.getStatus())) { //新增判编码和名称
            //检查code,name的唯一性
            if(!this.checkUniqueCodeAndName(code,name,modelId,businessModelId)){
                return;
            }
            DynamicObject newNode = BusinessDataServiceHelper.newDynamicObject("eb_examinecategory");
            newNode.set("id", DBServiceHelper.genGlobalLongId());
            newNode.set("model", modelId);
            newNode.set("businessModel", businessModelId);
            // A new node starts as a leaf; its parent stops being one in the update below.
            newNode.set("isleaf", 1);
            newNode.set("code", code);
            newNode.set("name", name);
            newNode.set("parent", Long.parseLong(clickId));
            // The child is one level deeper than the clicked node, e.g. clicked level "1" gives 2.
            newNode.set("level", Integer.parseInt(clickLevel) + 1);
            newNode.set("creater", UserUtils.getUserId());
            newNode.set("createdate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{newNode});
            // The parent record is reloaded and marked non-leaf with modifier and time, except
            // when the clicked node's level is "2".
            if (!"2".equals(clickLevel)) {
                DynamicObject parentNode = BusinessDataServiceHelper.loadSingle(Long.parseLong(clickId), "eb_examinecategory");
                parentNode.set("isleaf", 0);
                parentNode.set("modifier", UserUtils.getUserId());
                parentNode.set("modifydate", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{parentNode});
            }
            this.writeLog(ResManager.loadKDString("新增","ExamineCategoryAddPlugin_2", "epm-eb-formplugin"),
                    ResManager.loadResFormat("编号%1,新增成功","ExamineCategoryAddPlugin_4", "epm-eb-formplugin", new Object[]{code}));
        } else {
            //检查code,name的唯一性（排除当前节点）
            QFilter qf = new QFilter("name", "=", name).or(new QFilter("code", "=", code));
            QFilter qfModel = new QFilter("model", "=", modelId).and(BUSINESS_MODEL_KEY,"=", businessModelId)
                    .and("id", "!=", Long.parseLong(clickId));
            DynamicObject category = QueryServiceHelper.queryOne("eb_examinecategory", "id,model.name", new QFilter[]{qf,qfModel});
            if(category!=null && category.getLong("id")!=Long.parseLong(clickId)){
                getView().showTipNotification(ResManager.loadResFormat("该编码/名称在'%1'中已存在，请重新编辑。","ExamineCategoryAddPlugin_11", "epm-eb-formplugin",new Object[]{
                        this.getModel().getValue("parentshow")}));
                return;
            }
            // Only the name is written back; code, parent and level are left as stored.
            DynamicObject editNode = BusinessDataServiceHelper.loadSingle(Long.parseLong(clickId), "eb_examinecategory");
            editNode.set("name", super.getModel().getValue("name"));
            editNode.set("modifier", UserUtils.getUserId());
            editNode.set("modifydate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{editNode});
            this.writeLog(ResManager.loadKDString("修改","ExamineCategoryAddPlugin_5", "epm-eb-formplugin"),
                    ResManager.loadResFormat("编号%1,修改成功","ExamineCategoryAddPlugin_6", "epm-eb-formplugin", new Object[]{code}));
        }
        // The parent form receives "afterAddTreeNode" after both add and edit.
        this.getView().returnDataToParent("afterAddTreeNode");
        this.getView().close();
    }

    /**
     * 检查编码-名字的唯一性
     */
    private boolean checkUniqueCodeAndName(String code, String name, long modelId, long businessModelId){
        QFilter qf = new QFilter("name", "=", name).or(new QFilter("code", "=", code));
        QFilter qfModel = new QFilter("model", "=", modelId).and(BUSINESS_MODEL_KEY, "=", businessModelId);
        // Any row in the same model and business model whose name or code equals the input counts
        // as a conflict; e.g. a new code "A01" clashes with an existing node coded "A01" even if
        // the names differ.
        DynamicObjectCollection categorys = QueryServiceHelper.query("eb_examinecategory", "id,model.name", new QFilter[]{qf, qfModel});
        if (categorys!=null && categorys.size()>0) {
            // The two tips differ only in wording: both show the parent label, and the new-style
            // model's tip omits the business model wording.
            if(NewEbAppUtil.isNewEbModel(modelId)){
                getView().showTipNotification(ResManager.loadResFormat("该编码/名称在'%1'中已存在，请重新编辑。","ExamineCategoryAddPlugin_11", "epm-eb-formplugin",new Object[]{
                        this.getModel().getValue("parentshow")}));
            }else{
                getView().showTipNotification(ResManager.loadResFormat("该编码/名称在业务模型'%1'中已存在，请重新编辑。","ExamineCategoryAddPlugin_11", "epm-eb-formplugin",new Object[]{
                        this.getModel().getValue("parentshow")}));
            }
            return false;
        }
        return true;
    }

    /**
     * 检查名称
     */
    private boolean checkName(String name){
        //正则表达式（名称只能输入中文、英文和数字）
        String regex = "^[a-zA-Z0-9\\u4E00-\\u9FA5]{1,50}$";
        // Allows 1 to 50 characters, each an ASCII letter, a digit or a CJK ideograph in U+4E00 to
        // U+9FA5. An empty name, spaces or punctuation fail, e.g. "Sales2024" passes and "Sales
        // 2024" fails.
        boolean ismatch = Pattern.matches(regex, name);
        if(!ismatch){
            this.getView().showTipNotification(ResManager.loadKDString("名称只能输入中文、英文和数字。","ExamineCategoryAddPlugin_9", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 检查编码
     */
    private boolean checkCode(String code){
        //正则表达式（只能输入字母、数字和下划线）
        String regex = "[A-Za-z0-9_]{1,50}";
        // Pattern.matches needs the whole code to match, so the unanchored pattern still allows
        // only 1 to 50 letters, digits and underscores; "A_01" passes, "A-01" fails.
        if(!Pattern.matches(regex, code)){
            this.getView().showTipNotification(ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符。", "BgmdModelSaveValidator_6", "epm-eb-cube"));
            return false;
        }
        return true;
    }

    @Override
    public String getBizAppId() {
        // The app id comes from this dialog's show parameter.
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    public Long getModelId() {
        // The model id is the "model" custom parameter, cast straight to Long. It scopes the
        // uniqueness checks, is stored on new nodes and decides the new-style model branches.
        return (Long) getView().getFormShowParameter().getCustomParam("model");
    }

}
