/*
 * Prepares member-selection (F7) lists for dimension fields of a budgeting model before they open.
 * Each method reads the BeforeF7SelectEvent's show parameter and either adds QFilters to its list
 * filter or redirects it to a custom form with custom params. It branches on whether the current
 * operation method is "getLookUpList", the lookup typed into the field, or the popup itself.
 * Implementers supply the dimension number and model id through getCurrentDimNumber and
 * getModelId. The defaults return null and 0, so switchDimF7 and switchDimNewF7 return early and
 * the view-based switchF7 overloads filter on model 0. Member-tree F7s are built by
 * MemberF7ServiceHelper, and the newer dimension F7 by NewF7Utils.
 */
package kd.epm.eb.business.dataperm;

import java.util.List;
import java.util.Set;

import kd.bos.context.OperationContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.entity.memberF7.BaseDataInfo;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.NewF7Utils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberF7.MemberF7FuzzySearch;
import kd.epm.eb.common.utils.MemberF7.MemberF7ServiceHelper;

public interface EbMembPerm {

    /**
     * A null parameter becomes a SingleTreeF7Parameter, and a LeftTreeF7Parameter goes to the
     * left-tree variant. Any other parameter is cast to SingleTreeF7Parameter, so callers must
     * pass one of those two types or null.
     */
    default void switchF7(BeforeF7SelectEvent evt, long busModelId, BaseF7Parameter f7Parameter) {

        if (null == f7Parameter) {
            f7Parameter = new SingleTreeF7Parameter();
        }

        if (f7Parameter instanceof LeftTreeF7Parameter) {
            switchLeftTreeF7(evt, busModelId, (LeftTreeF7Parameter)f7Parameter);
            return;
        }

        switchSingleTreeF7(evt, busModelId, (SingleTreeF7Parameter)f7Parameter);
    }

    /**
     * Builds a single-tree member F7: it resolves BaseDataInfo for the field's dimension, lets the
     * helper set the display and list parameters, and adds a fuzzy-search listener only when a
     * business model exists.
     */
    default void switchSingleTreeF7(BeforeF7SelectEvent evt, long busModelId, SingleTreeF7Parameter f7Parameter) {

        if (f7Parameter == null) {
            f7Parameter = new SingleTreeF7Parameter();
        }
        BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
        ListShowParameter showParameter = evt.getFormShowParameter();

        MemberF7ServiceHelper memberF7Utils = MemberF7ServiceHelper.getInstance();
        // The current operation method is handed to the helper before any base-data info is built,
        // so the steps below run with it already set.
        memberF7Utils.setGetLookUpList(OperationContext.get().getOpMethod());

        String dimNumber= getCurrentDimNumber(basedataEdit.getKey());
        BaseDataInfo baseInfo;
        // A busModelId of 0 means no business model, so the base data is looked up by the model
        // from getModelId instead.
        if(busModelId == 0L) {
            baseInfo = memberF7Utils.getBaseDataInfoByModel(dimNumber, getModelId(), f7Parameter);
        } else {
            baseInfo = memberF7Utils.getBaseDataInfoByBusModel(busModelId, dimNumber, f7Parameter);
        }

        memberF7Utils.setDisplayForF7(evt, baseInfo);
        // The trailing false is the only argument that differs from the left-tree call to
        // setListShowParameterByF7.
        memberF7Utils.setListShowParameterByF7(showParameter, baseInfo, f7Parameter, false);

        if (baseInfo.isExistBusModel()) {
            basedataEdit.addBasedataFuzzySearchListener(MemberF7FuzzySearch.getLookUpList(baseInfo));
        }
        showParameter.setShowTitle(Boolean.TRUE);
    }

    /**
     * Same lookup as the single-tree variant, but the selection mode is copied onto the parameter,
     * and the helper attaches its plugin to the show parameter at the end.
     */
    default void switchLeftTreeF7(BeforeF7SelectEvent evt, long busModelId, LeftTreeF7Parameter f7Parameter) {

        if (null == f7Parameter) {
            f7Parameter = new LeftTreeF7Parameter();
        }

        BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
        ListShowParameter showParameter = evt.getFormShowParameter();

        MemberF7ServiceHelper memberF7Utils = MemberF7ServiceHelper.getInstance();
        memberF7Utils.setGetLookUpList(OperationContext.get().getOpMethod());

        BaseDataInfo baseInfo = null;

        String dimNumber= getCurrentDimNumber(basedataEdit.getKey());
        if(busModelId == 0L) {
            baseInfo = memberF7Utils.getBaseDataInfoByModel(dimNumber, getModelId(), f7Parameter);
        } else {
            baseInfo = memberF7Utils.getBaseDataInfoByBusModel(busModelId, dimNumber, f7Parameter);
        }

        // Set before setListShowParameterByF7 so the list parameters are built with the form's
        // actual single- or multi-select mode.
        f7Parameter.setMultiple(showParameter.isMultiSelect());
        memberF7Utils.setDisplayForF7(evt, baseInfo);
        memberF7Utils.setListShowParameterByF7(showParameter, baseInfo,f7Parameter);

        if (baseInfo.isExistBusModel()){
            basedataEdit.addBasedataFuzzySearchListener(MemberF7FuzzySearch.getLookUpList(baseInfo));
        }

        memberF7Utils.setPlugin(baseInfo, showParameter);
    }

    /**
     * 维度相关F7处理
     * @param beforeF7SelectEvent F7选择前事件
     */
    default void switchDimF7(BeforeF7SelectEvent beforeF7SelectEvent){
        // Only ListShowParameter forms whose bill form id is a known dimension tree number are
        // changed; any other form is left as it is.
        FormShowParameter showParameter = beforeF7SelectEvent.getFormShowParameter();

        if(showParameter instanceof ListShowParameter){
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
            String billFormId = listShowParameter.getBillFormId();
            //相似表单不同维度处理
            SysDimensionEnum EbDimensionEnum = null;
            EbDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(billFormId);
            if(EbDimensionEnum != null){
                //lookup查找具体数据
                OperationContext context = OperationContext.get();
                String dimNumber = getCurrentDimNumber(beforeF7SelectEvent.getProperty().getName());
                // Returns without changes when the implementer gives no dimension for this
                // property, which is always the case with the default getCurrentDimNumber.
                if(dimNumber == null){
                    return;
                }
                Long modelId = getModelId();
                // A null or zero model id, the default from getModelId, also leaves the form
                // unchanged.
                if(modelId == null || modelId.equals(0L)){
                    return;
                }
                if (context.getOpMethod().equals("getLookUpList")) {
                    // During a lookup, the list is restricted to members the user may read. When
                    // the helper returns null, no id filter is added and only the model and
                    // dimension filters apply.
                    Set<Long> hasPermMembs = DimMembPermHelper.getPermMembIds(dimNumber,modelId,0l, DataPermTypeEnum.READ,true);
                    if(hasPermMembs != null){
                        listShowParameter.getListFilterParameter().getQFilters()
                                .add(new QFilter("id","in",hasPermMembs));
                    }
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("model","=",modelId));
                    listShowParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("dimension.number","=",dimNumber));


                } else {
                    // For the popup, the list form is swapped for epm_dimcustomf7, which receives
                    // the dimension number and model as custom params instead of QFilters.
                    listShowParameter.setFormId("epm_dimcustomf7");
                    listShowParameter.setCustomParam("dimensionNum", dimNumber);
                    listShowParameter.setCustomParam("model", modelId);
                    listShowParameter.setShowTitle(false);
                }
            }

        }

    }
    /**
     * Convenience overload that opens the new dimension F7 without a business model.
     */
    default void switchDimNewF7(BeforeF7SelectEvent evt) {
        switchDimNewF7(evt,null);
    }
	/**
	 * Uses the same guards as switchDimF7: a non-dimension form, a missing dimension number or a
	 * model id that IDUtils treats as null all return without opening anything.
	 */
	default void switchDimNewF7(BeforeF7SelectEvent evt,Long busModelId) {
        FormShowParameter showParameter = evt.getFormShowParameter();
        if ((showParameter instanceof ListShowParameter)) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            String billFormId = listShowParameter.getBillFormId();
            SysDimensionEnum EbDimensionEnum = SysDimensionEnum.getEnumByTreeNumber(billFormId);
            if (EbDimensionEnum != null) {
                String dimNumber = getCurrentDimNumber(evt.getProperty().getName());
                if (dimNumber == null) {
                    return;
                }

                Long modelId = getModelId();
                if (IDUtils.isNull(modelId)) {
                    return;
                }

                // Builds a single-select parameter for the field's dimension in this model,
                // passing ListSelectedRow's class name; the business model is attached only when
                // one was given.
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                        ListSelectedRow.class.getName());
                if(busModelId != null)
                	f7Param.setBusModelId(busModelId);
                NewF7Utils.openF7(evt, f7Param);
            }
        }
    }

    /**
     * Hook for implementers mapping a control or property key to a dimension number; returning
     * null makes the dimension-based methods skip the field.
     */
    default String getCurrentDimNumber(String controlKey) {
		//需要调用子类实现
        return null;
    }

    /**
     * Hook for implementers returning the current model id; the 0 default makes the
     * dimension-based methods return early.
     */
    default Long getModelId() {
        //需要调用子类实现
        return 0L;
    }


    /**
     * Delegates with an empty variable flag, which the popup receives as its isNeedVar custom
     * param.
     */
    default void switchF7(BeforeF7SelectEvent evt, long viewId) {
        switchF7(evt, "", viewId);
    }

    /**
     * Member F7 limited to a dimension view. viewId is unboxed in the comparison below, so it must
     * not be null.
     */
    default void switchF7(BeforeF7SelectEvent evt, String needvar, Long viewId) {
        BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
        String key = basedataEdit.getKey();
        Long modelId = getModelId();
        String viewSource = null;
        // The view's source is read only for a non-zero view id; otherwise it stays null and no
        // view-member filter is added later.
        if(viewId != 0L) {
            DynamicObject source = DimensionServiceHelper.getDimViewById(viewId, "source", false);
            if(source != null) {
                viewSource = source.getString("source");
            }

        }

        FormShowParameter showParameter = evt.getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
            boolean isMulti = listShowParameter.isMultiSelect();
            // The popup form depends on the list's selection mode: the multi form when
            // multi-select is on, the single form otherwise.
            String formId = "eb_dimviewmembersinglef7";
            if (isMulti) {
                formId = "eb_dimviewmembermultif7";
            }

            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // The model filter is added before the branch, so it applies to both the lookup and
            // the popup.
            qFilters.add(new QFilter("model", "=", modelId));
            String dimNumber = getCurrentDimNumber(key);

            // For ChangeType, the view comes from the field's current value rather than the
            // argument. A non-null value counts only if it is a single object or a non-empty
            // collection, so an empty collection falls back to the base view for the dimension
            // number.
            if ("ChangeType".equals(dimNumber)) {

                Object pkid = evt.getOriginalValue();
                DimensionViewServiceHelper query = DimensionViewServiceHelper.getInstance();
                boolean isChangeType = pkid != null && (!(pkid instanceof DynamicObjectCollection)
                        || ((DynamicObjectCollection)pkid).size() != 0);
                if (isChangeType) {
                    Long obId = 0L;
                    if (isMulti) {
                        // In multi-select mode the value is a collection, and its first row's
                        // fbasedataid_id picks the view; any later rows do not affect it.
                        obId = ((DynamicObjectCollection)pkid).get(0).getLong("fbasedataid_id");
                    } else {
                        obId = ((DynamicObject)pkid).getLong("id");
                    }

                    viewId = query.getChangeTypeViewId(obId);
                } else {
                    viewId = query.queryBaseViewIdByNumber(getModelId(), dimNumber);
                }
            }

            // In the lookup, ChangeType matches members of the derived view or of view 0. Other
            // dimensions are limited to the view's member ids only when the source is known and
            // not "1". Every lookup is limited to this dimension and excludes members whose source
            // is the analysis view.
            if (OperationContext.get().getOpMethod().equals("getLookUpList")) {
                if ("ChangeType".equals(dimNumber)) {
                    QFilter qf = new QFilter("view", "=", 0L);
                    qFilters.add((new QFilter("view", "=", viewId)).or(qf));
                } else if (viewSource != null && !"1".equals(viewSource)) {
                    List<Long> viewMemberIds = DimensionServiceHelper.getViewMemberIds(this.getModelId(), viewId);
                    qFilters.add(new QFilter("id", "in", viewMemberIds));
                }
                qFilters.add(new QFilter("dimension.number", "=", dimNumber));
                qFilters.add(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
            } else {
                // For the popup, the custom form receives the dimension, model and view id (as a
                // string) instead of filters; for ChangeType this is the view derived above.
                listShowParameter.setFormId(formId);
                listShowParameter.setCustomParam("isNeedVar", needvar);
                listShowParameter.setCustomParam("dimensionNumber", dimNumber);
                listShowParameter.setCustomParam("model", modelId);
                listShowParameter.setCustomParam("viewId", String.valueOf(viewId));
                listShowParameter.setCaption(ResManager.loadKDString("成员列表", "EbMembPerm_0", "epm-eb-business", new Object[0]));
                listShowParameter.setShowTitle(Boolean.TRUE);
            }
        }
    }


    /**
     * Same flow as the view-based switchF7 without the variable flag, plus an option to offer only
     * leaf members. In multi-select mode the ChangeType view is taken from the first row's id
     * field rather than fbasedataid_id.
     */
    default void switchF7(BeforeF7SelectEvent evt, long viewId, boolean isOnlyLeaf) {
        BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
        String key = basedataEdit.getKey();
        long modelId = this.getModelId();
        String viewSource = null;
        if (viewId != 0L) {
            DynamicObject source = DimensionServiceHelper.getDimViewById(viewId, "source", false);
            if (source != null) {
                viewSource = source.getString("source");
            }
        }

        FormShowParameter showParameter = evt.getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
            boolean isMult = listShowParameter.isMultiSelect();
            String formId = "eb_dimviewmembersinglef7";
            if (isMult) {
                formId = "eb_dimviewmembermultif7";
            }

            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            // Added ahead of the branch, so both the lookup and the popup carry the model filter.
            qFilters.add(new QFilter("model", "=", modelId));
            String dimNumber = this.getCurrentDimNumber(key);
            if ("ChangeType".equals(dimNumber)) {
                Object pkid = evt.getOriginalValue();
                DimensionViewServiceHelper query = DimensionViewServiceHelper.getInstance();
                // Example: an original value that is an empty DynamicObjectCollection is treated
                // like no value, so viewId becomes the base view looked up by model and dimension
                // number.
                boolean isChangeType = pkid != null && (!(pkid instanceof DynamicObjectCollection)
                        || ((DynamicObjectCollection)pkid).size() != 0);
                if (isChangeType) {
                    Long obId = 0L;
                    if (isMult) {
                        obId = ((DynamicObjectCollection)pkid).get(0).getLong("id");
                    } else {
                        obId = ((DynamicObject)pkid).getLong("id");
                    }

                    viewId = query.getChangeTypeViewId(obId);
                } else {
                    viewId = query.queryBaseViewIdByNumber(this.getModelId(), dimNumber);
                }
            }

            if (OperationContext.get().getOpMethod().equals("getLookUpList")) {
                if ("ChangeType".equals(dimNumber)) {
                    QFilter qf = new QFilter("view", "=", 0L);
                    qFilters.add((new QFilter("view", "=", viewId)).or(qf));
                } else if (viewSource != null && !"1".equals(viewSource)) {
                    List<Long> viewMemberIds = DimensionServiceHelper.getViewMemberIds(this.getModelId(), viewId);
                    qFilters.add(new QFilter("id", "in", viewMemberIds));
                }

                qFilters.add(new QFilter("dimension.number", "=", this.getCurrentDimNumber(key)));
                // Leaf-only applies to the lookup as an isleaf = "1" filter and to the popup as
                // the isOnlyLeaf custom param below.
                if (isOnlyLeaf) {
                    qFilters.add(new QFilter("isleaf", "=", "1"));
                }
                qFilters.add(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
            } else {
                listShowParameter.setFormId(formId);
                listShowParameter.setCustomParam("dimensionNumber", this.getCurrentDimNumber(key));
                listShowParameter.setCustomParam("model", modelId);
                listShowParameter.setCustomParam("viewId", String.valueOf(viewId));
                // Encoded as "1" or "0" so the popup form reads a string flag.
                listShowParameter.setCustomParam("isOnlyLeaf", isOnlyLeaf ? "1" : "0");
                listShowParameter.setCaption(ResManager.loadKDString("成员列表", "EbMembPerm_0", "epm-eb-business", new Object[0]));
                listShowParameter.setShowTitle(Boolean.TRUE);
            }
        }

    }

    // 带是否数据权限验证参数isNeedPermCheck的成员F7
    default void switchF7(BeforeF7SelectEvent evt, long viewId, boolean isOnlyLeaf, boolean isNeedPermCheck) {
        // Same as the leaf-only overload, with two differences: Entity lookups exclude the member
        // numbered RatePreset, and the popup receives the permission-check flag. The lookup branch
        // does not use isNeedPermCheck.
        BasedataEdit basedataEdit = (BasedataEdit)evt.getSource();
        String key = basedataEdit.getKey();
        long modelId = this.getModelId();
        String viewSource = null;
        if (viewId != 0L) {
            DynamicObject source = DimensionServiceHelper.getDimViewById(viewId, "source", false);
            if (source != null) {
                viewSource = source.getString("source");
            }
        }

        FormShowParameter showParameter = evt.getFormShowParameter();
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)showParameter;
            boolean isMult = listShowParameter.isMultiSelect();
            String formId = "eb_dimviewmembersinglef7";
            if (isMult) {
                formId = "eb_dimviewmembermultif7";
            }

            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("model", "=", modelId));
            String dimNumber = this.getCurrentDimNumber(key);

            if ("Entity".equals(dimNumber)) {
                // Added before the lookup/popup branch, so the RatePreset exclusion is in the list
                // filter in both cases, but only for the Entity dimension.
                qFilters.add(new QFilter("number", "!=", "RatePreset"));
            }

            if ("ChangeType".equals(dimNumber)) {
                Object pkid = evt.getOriginalValue();
                DimensionViewServiceHelper query = DimensionViewServiceHelper.getInstance();
                boolean isChangeType = pkid != null && (!(pkid instanceof DynamicObjectCollection)
                        || ((DynamicObjectCollection)pkid).size() != 0);
                if (isChangeType) {
                    Long obId;
                    if (isMult) {
                        // Reads the first selected row's id for the multi-select case; a non-empty
                        // collection is guaranteed by the check above.
                        obId = ((DynamicObjectCollection)pkid).get(0).getLong("id");
                    } else {
                        obId = ((DynamicObject)pkid).getLong("id");
                    }

                    viewId = query.getChangeTypeViewId(obId);
                } else {
                    viewId = query.queryBaseViewIdByNumber(this.getModelId(), dimNumber);
                }
            }

            // Lookup filters follow the same rules as the other view-based overloads: the
            // ChangeType view or view 0, view membership for sources other than "1", this
            // dimension, optional leaf-only, and no analysis-view members.
            if (OperationContext.get().getOpMethod().equals("getLookUpList")) {
                if ("ChangeType".equals(dimNumber)) {
                    QFilter qf = new QFilter("view", "=", 0L);
                    qFilters.add((new QFilter("view", "=", viewId)).or(qf));
                } else if (viewSource != null && !"1".equals(viewSource)) {
                    List<Long> viewMemberIds = DimensionServiceHelper.getViewMemberIds(this.getModelId(), viewId);
                    qFilters.add(new QFilter("id", "in", viewMemberIds));
                }

                qFilters.add(new QFilter("dimension.number", "=", this.getCurrentDimNumber(key)));
                if (isOnlyLeaf) {
                    qFilters.add(new QFilter("isleaf", "=", "1"));
                }
                qFilters.add(new QFilter("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
            } else {
                // The popup form gets the same params as the leaf-only overload plus
                // isNeedPermCheck, encoded as "1" or "0".
                listShowParameter.setFormId(formId);
                listShowParameter.setCustomParam("dimensionNumber", this.getCurrentDimNumber(key));
                listShowParameter.setCustomParam("model", modelId);
                listShowParameter.setCustomParam("viewId", String.valueOf(viewId));
                listShowParameter.setCustomParam("isOnlyLeaf", isOnlyLeaf ? "1" : "0");
                // 传入 isNeedPermCheck 参数
                listShowParameter.setCustomParam("isNeedPermCheck", isNeedPermCheck ? "1" : "0");
                listShowParameter.setCaption(ResManager.loadKDString("成员列表", "EbMembPerm_0", "epm-eb-business", new Object[0]));
                listShowParameter.setShowTitle(Boolean.TRUE);
            }
        }
    }

}
