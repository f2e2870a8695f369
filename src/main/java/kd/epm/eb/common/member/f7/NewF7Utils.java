/*
 * Builds and opens member selection forms for a budget model dimension, and turns what the user
 * picks back into the shape the caller asked for. A caller makes a MemberF7Parameter with singleF7
 * or multipleF7, which copy the dimension's id, number, name and member entity from epm_dimension.
 * The caller then passes it to openF7 or openF8, either from a BeforeF7SelectEvent on a base data
 * field or directly on a form view. The nested F7 class and its subclasses check the parameter,
 * preload the current selection, and apply size, modal style, multi-select, filters and ordering;
 * each subclass picks its own form id. When the form closes, returnData turns each selected value
 * list (id, number, name, scope by position) into Member objects, ListSelectedRow entries or plain
 * DynamicObjects, and can enrich them from the model cache.
 */
package kd.epm.eb.common.member.f7;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 成员F7辅助工具
 * <p>
 * 注:
 * 1.成员F7同时支持新框架与旧框架
 * 2.成员F7同时支持树控件或列表控件(需配置实体表单)
 * 3.对代码封装,不对页面进行任何修改
 */
public class NewF7Utils {

    /**
     * Only used to log the ClassNotFoundException that returnData catches when resolving the
     * return class name.
     */
    private static final Log log = LogFactory.getLog(NewF7Utils.class);

    //成员F7表单 倘有特别需求,可自行设置
    private static final String DEFAULT_LEAF_LIST = "eb_memberf7";
    //按范围维度无段值所选成员
    private static final String DEFAULT_LEAF_RANGE = "eb_memberf8";
    //按范围有段值所选成员
    private static final String DEFAULT_LEAF_TREE = "eb_memberf9";

    //F7中可用方法
    private static final String F7_LOOKUP_LIST = "getLookUpList";
    /**
     * In F7.open, these two names and F7_LOOKUP_LIST decide whether the view-only filters or the
     * root exclusion are applied; any other source method keeps only the parameter's own filters.
     */
    private static final String F7_SET_BY_ID = "setItemByIdFromClient";
    private static final String F7_SET_BY_NUM = "setItemByNumber";

    /**
     * 默认不过滤维度父节点 无默认选中值
     */
    public static final F7 F7 = new F7();
    /**
     * Shared instances used by openF7 and openF8; they hold no state, so one instance serves every
     * call.
     */
    public static final F8 F8 = new F8();

    /**
     * 成员F7 列表控件 默认
     *
     * @param evt
     * @param f7Param
     */
    public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
        // A null callback makes dealListShowParameter leave the show parameter's existing close
        // callback untouched.
        F7.open(evt, f7Param, null);
    }

    /**
     * 成员F7 列表控件 默认
     *
     * @param evt
     * @param f7Param
     * @param closeCallBack
     */
    public static void openF7(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
        F7.open(evt, f7Param, closeCallBack);
    }

    /**
     * 成员F7 列表控件 默认
     *
     * @param view
     * @param f7Param
     * @param closeCallBack
     */
    public static void openF7(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
        // Unlike the event overloads, this path builds a new show parameter and calls
        // view.showForm itself.
        F7.open(view, f7Param, closeCallBack);
    }

    /**
     * 成员F8 无范围值(仅展示成员范围) 列表控件
     *
     * @param evt
     * @param f7Param
     */
    public static void openF8(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
        F8.open(evt, f7Param, null);
    }

    /**
     * 成员F8 无范围值(仅展示成员范围) 列表控件
     *
     * @param evt
     * @param f7Param
     * @param closeCallBack
     */
    public static void openF8(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
        F8.open(evt, f7Param, closeCallBack);
    }

    /**
     * 成员F8 无范围值(仅展示成员范围) 列表控件
     *
     * @param view
     * @param f7Param
     * @param closeCallBack
     */
    public static void openF8(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
        // In the view path F8 builds a plain FormShowParameter, so the list-only settings
        // (multi-select, preselected rows, filters, ordering) are skipped; the JSON parameter is
        // still attached.
        F8.open(view, f7Param, closeCallBack);
    }


    /**
     * 处理展示参数 列表控件
     *
     * @param showParameter
     * @param f7Param
     * @param closeCallBack
     */
    private static void dealListShowParameter(@NotNull FormShowParameter showParameter, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
        //展示参数
        showParameter.setCustomParam("Member_F7_Param", JSON.toJSONString(f7Param));
        // The JSON snapshot above is what the opened form receives, so anything put into f7Param,
        // such as selectIds from loadFromBaseDataEdit, must be set before this method runs.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setShowTitle(false);
        // Lookup, used and approved flags and multi-select exist only on list parameters; a plain
        // FormShowParameter from F8 skips this block.
        if (showParameter instanceof ListShowParameter) {
            //不支持查看
            ((ListShowParameter) showParameter).setLookUp(false);
            //不显示已使用
            ((ListShowParameter) showParameter).setShowUsed(false);
            ((ListShowParameter) showParameter).setShowApproved(false);
            //多选
            ((ListShowParameter) showParameter).setMultiSelect(f7Param.isMultiSelect());
        }
        // A null callback keeps whatever callback the show parameter already had.
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        // The dialog always opens at a fixed 1200 by 750 pixels; the public overload below uses
        // the same size.
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        showParameter.getOpenStyle().setInlineStyleCss(css);

        // Preselection runs last and reads isMultiSelect from f7Param, so it matches the
        // multi-select mode set above.
        if (showParameter instanceof ListShowParameter) {
            //选中参数行
            dealSelectRows((ListShowParameter) showParameter, f7Param);
        }
    }

    /**
     * 处理展示参数 列表控件
     *
     * @param parameter
     */
    public static void dealListShowParameter(@NotNull FormShowParameter parameter) {
        // Applies only the untitled, fixed-size style: no modal style, edit status, callback,
        // custom parameter or row selection.
        parameter.setShowTitle(false);
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("750px");
        parameter.getOpenStyle().setInlineStyleCss(css);
    }

    /**
     * 选择行
     */
    private static void dealSelectRows(ListShowParameter showParameter, MemberF7Parameter f7Param) {
        // Existing rows are cleared first so a selection from an earlier open does not carry over;
        // null or empty selectIds then leave nothing selected.
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        if (f7Param.getSelectIds() == null || f7Param.getSelectIds().isEmpty()) {
            return;
        }
        if (f7Param.isMultiSelect()) {
            for (Long _memberId : f7Param.getSelectIds()) {
                selectedRows.add(new ListSelectedRow(_memberId));
            }
        } else {
            // In single-select mode only the first id the collection yields is selected; with the
            // linked set built by loadFromBaseDataEdit, ids {101, 205} select only 101.
            selectedRows.add(new ListSelectedRow(f7Param.getSelectIds().iterator().next()));
        }
    }

    /**
     * 选择行 无范围控件
     * 根据之前基础资料中选中的行进行选中
     */
    public static void dealSelectRows(ListShowParameter showParameter, BeforeF7SelectEvent event) {
        // Preselects from the field's previous value; only a single DynamicObject is handled, so a
        // collection value or null leaves nothing selected.
        ListSelectedRowCollection selectedRows = showParameter.getListSelectedRowCollection();
        selectedRows.clear();
        if (!(event.getOriginalValue() instanceof DynamicObject)) {
            return;
        }
        DynamicObject _obj = (DynamicObject) event.getOriginalValue();
        selectedRows.add(new ListSelectedRow(_obj.getLong("id")));
    }


    /**
     * 不能选中维度根节点
     *
     * @param filters
     * @param f7Param
     */
    public static void cantSelectRoot(@NotNull List<QFilter> filters, @NotNull MemberF7Parameter f7Param) {
        // The root is treated as the member whose number equals the dimension number; for the
        // Account dimension createDefaultParam turns canSelectRoot off, so a "number != Account"
        // filter is added.
        if (f7Param.isCanSelectRoot()) {
            return;
        }
        filters.add(new QFilter("number", "!=", f7Param.getDimensionNumber()));
    }

    /**
     * 关闭回调
     *
     * @param plugin
     * @param actionId
     * @return
     */
    public static CloseCallBack closeCallBack(IFormPlugin plugin, String actionId) {
        // Wraps the plugin and action id for setCloseCallBack; the action id lets one plugin tell
        // apart several forms it opens.
        return new CloseCallBack(plugin, actionId);
    }

    /**
     * f7参数 单选
     *
     * @param modelId
     * @param dimensionId
     * @return
     */
    public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull Long dimensionId) {
        // The dimension id must exist, because createDefaultParam reads fields from the loaded
        // object directly.
        MemberF7Parameter f7Param = createDefaultParam(modelId, getDimension(dimensionId));
        f7Param.setMultiSelect(false);
        return f7Param;
    }

    /**
     * f7参数 单选
     *
     * @param modelId
     * @param dimension
     * @return
     */
    public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
        f7Param.setMultiSelect(false);
        return f7Param;
    }

    /**
     * f7参数 单选
     *
     * @param modelId
     * @param dimension
     * @param returnClassName 返回类名值
     * @return
     */
    public static MemberF7Parameter singleF7(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
        MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
        f7Param.setMultiSelect(false);
        // The return class name decides what returnData builds: ListSelectedRow, DynamicObject or
        // DynamicObjectCollection; when it is left empty, a list of Member is built.
        f7Param.setReturnClassName(returnClassName);
        return f7Param;
    }

    /**
     * f7参数 多选
     *
     * @param modelId
     * @param dimensionId
     * @return
     */
    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull Long dimensionId) {
        // Multi-select is not set here; the multipleF7 overloads rely on MemberF7Parameter's own
        // default, while the singleF7 overloads turn it off explicitly.
        return createDefaultParam(modelId, dimensionId);
    }

    /**
     * f7参数 多选
     *
     * @param modelId
     * @param dimension
     * @param returnClassName 返回类名值
     * @return
     */
    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull DynamicObject dimension, @NotNull String returnClassName) {
        MemberF7Parameter f7Param = createDefaultParam(modelId, dimension);
        f7Param.setReturnClassName(returnClassName);
        return f7Param;
    }

    /**
     * f7参数 多选
     *
     * @param modelId
     * @param dimension
     * @return
     */
    public static MemberF7Parameter multipleF7(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        return createDefaultParam(modelId, dimension);
    }

    /**
     * 创建默认参数
     *
     * @param modelId
     * @param dimensionId
     * @return
     */
    private static MemberF7Parameter createDefaultParam(@NotNull Long modelId, @NotNull Long dimensionId) {
        return createDefaultParam(modelId, getDimension(dimensionId));
    }

    /**
     * 创建默认参数
     *
     * @param modelId
     * @param dimension
     * @return
     */
    private static MemberF7Parameter createDefaultParam(@NotNull Long modelId, @NotNull DynamicObject dimension) {
        // The membermodel column of the dimension becomes the entity number the form lists members
        // from.
        MemberF7Parameter f7Param = new MemberF7Parameter();
        f7Param.setModelId(modelId);
        f7Param.setDimensionId(dimension.getLong("id"));
        f7Param.setDimensionNumber(dimension.getString("number"));
        f7Param.setDimensionName(dimension.getString("name"));
        f7Param.setEntityNumber(dimension.getString("membermodel"));
        // Only the Account dimension forces root selection off here; every other dimension keeps
        // the parameter's default.
        if (SysDimensionEnum.Account.getNumber().equals(f7Param.getDimensionNumber())) {
            //科目维度 无根节点且不可选中
            f7Param.setCanSelectRoot(false);
        }
        return f7Param;
    }

    /**
     * 从当前单据值加载参数
     *
     * @param f7Param
     * @param value 来自evt.getOriginalValue()
     */
    private static void loadFromBaseDataEdit(MemberF7Parameter f7Param, Object value) {
        // Fills selectIds from the field's current value for preselection; unknown value types and
        // empty results return early, so ids the caller set already survive.
        if (f7Param == null || value == null) {
            return;
        }
        // A linked set drops duplicate ids and keeps their order, which matters because
        // single-select preselects only the first id.
        Set<Long> ids = Sets.newLinkedHashSet();
        if (value instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection _rows = (ListSelectedRowCollection) value;
            for (ListSelectedRow _row : _rows) {
                ids.add(IDUtils.toLong(_row.getPrimaryKeyValue()));
            }
        } else if (value instanceof DynamicObject) {
            //来自于F7 从服务端加载的数据
            ids.add(((DynamicObject) value).getLong("id"));
        } else if (value instanceof DynamicObjectCollection) {
            //来自于F7 空数据
            DynamicObjectCollection _objs = (DynamicObjectCollection) value;
            for (DynamicObject _obj : _objs) {
                // In a multi-value base data collection each entry holds the referenced member id
                // under fbasedataid_id, not id.
                ids.add(_obj.getLong("fbasedataid_id"));
            }
        } else {
            return;
        }
        if(!ids.isEmpty()) {
            f7Param.setSelectIds(ids);
        }
    }

    /**
     * 根据指定类型进行转换
     *
     * @param members
     * @param className 其中一个类型:ListSelectedRow/kd.epm.eb.common.cache.impl.Member
     * @return
     */
    public static <T> List<?> to(List<?> members, @NotNull Class<?> className) {
        // A null input gives null, not an empty list.
        if (members == null) {
            return null;
        }
        // The result can be shorter than the input, because nulls and elements that match neither
        // check are dropped.
        List _members = createList(className, members.size());

        for (Object srcMember : members) {
            if (srcMember == null) {
                continue;
            }
            // An element is kept unchanged when its runtime class is className or a supertype of
            // it; otherwise, when its runtime class is Member or a supertype of it, toMember
            // converts it.
            if (srcMember.getClass().isAssignableFrom(className)) {
                //无需进行处理 类型已是
                _members.add(srcMember);
                continue;
            }
            if (srcMember.getClass().isAssignableFrom(Member.class)) {
                //目前仅支持此一种类型的转换
                T _member = toMember((Member) srcMember, className);
                if (_member != null) {
                    _members.add(_member);
                }
            }
        }
        return _members;
    }

    private static List createList(@NotNull Class<?> className, int intiSize) {
        // A ListSelectedRow target, or a supertype of it, gets a ListSelectedRowCollection; every
        // other target gets an ArrayList sized to the input.
        if (className.isAssignableFrom(ListSelectedRow.class)) {
            return new ListSelectedRowCollection();
        } else {
            return new ArrayList<Object>(intiSize);
        }
    }

    /**
     * Picks the converter from className; any target other than ListSelectedRow or the cache
     * Member, or their supertypes, throws IllegalStateException, so to() fails as soon as it
     * reaches a Member element.
     */
    private static <T> T toMember(Member member, @NotNull Class<?> className) {
        T _member;
        if (className.isAssignableFrom(ListSelectedRow.class)) {
            _member = (T) toListSelectedRow(member);
        } else if (className.isAssignableFrom(kd.epm.eb.common.cache.impl.Member.class)) {
            _member = (T) toMember(member);
        } else {
            throw new IllegalStateException();
        }
        return _member;
    }

    /**
     * Only id, number and name are carried over; the data map stays unset, unlike rows built by
     * transSelectedRow.
     */
    private static ListSelectedRow toListSelectedRow(Member member) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(member.getId());
        row.setNumber(member.getNumber());
        row.setName(member.getName());
        return row;
    }

    /**
     * Copies the same three fields into the cache-side Member type, which has the same simple
     * name.
     */
    private static kd.epm.eb.common.cache.impl.Member toMember(Member member) {
        kd.epm.eb.common.cache.impl.Member _member = new kd.epm.eb.common.cache.impl.Member();
        _member.setId(member.getId());
        _member.setNumber(member.getNumber());
        _member.setName(member.getName());
        return _member;
    }

    /**
     * 获取维度
     *
     * @param modelId
     * @param sysDimension 系统维度
     * @return
     */
    public static DynamicObject getDimension(@NotNull Long modelId, @NotNull SysDimensionEnum sysDimension) {
        // Looks the dimension up by the enum's number within the model.
        return getDimension(modelId, sysDimension.getNumber());
    }

    /**
     * 获取维度
     *
     * @param modelId
     * @param dimensionNumber
     * @return
     */
    public static DynamicObject getDimension(@NotNull Long modelId, @NotNull String dimensionNumber) {
        // Matches on model and number together; loadSingleFromCache gives null when no row
        // matches.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "=", dimensionNumber);
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache("epm_dimension",
                "id,name,number,membermodel", builder.toArray());
        return dimension;
    }

    /**
     * 获取维度
     *
     * @param dimensionId
     * @return
     */
    public static DynamicObject getDimension(@NotNull Long dimensionId) {
        // Loads by primary key with the same four fields that createDefaultParam reads.
        return BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "epm_dimension", "id,name,number,membermodel");
    }

    /**
     * 根据维度标识获取系统维度编码,非系统维度返回null
     *
     * @param dimKey
     * @return
     */
    public static String getDimNumber(String dimKey) {
        // Matching ignores letter case and returns the enum's own number, so an input that differs
        // only in case maps to the canonical spelling.
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimKey);
        if (dimEnum != null) {
            return dimEnum.getNumber();
        }
        return null;
    }

    /**
     * @param modelCacheHelper 建议将modelCacheHelper 自行缓存到 F7方法外,减少因数据库连接次数,这里就不进行cache处理
     * @param dimNumber
     * @param memberNumbers
     */
    public static Set<Long> transMemberNumber(String dimNumber, Collection<String> memberNumbers, IModelCacheHelper modelCacheHelper) {
        // A null argument gives null, while an empty number collection gives an empty set, so
        // callers must handle both.
        if (memberNumbers == null || modelCacheHelper == null) {
            return null;
        }
        Set<Long> _selectRangeIds = Sets.newHashSetWithExpectedSize(memberNumbers.size());
        if (memberNumbers.isEmpty()) {
            return _selectRangeIds;
        }
        // An unknown dimension, or numbers that match no member, give an empty set rather than
        // null.
        Dimension _dimension = modelCacheHelper.getDimension(dimNumber);
        if (_dimension != null) {
            List<Long> _memberIds = _dimension.getMemberId(memberNumbers);
            if (_memberIds != null) {
                _selectRangeIds.addAll(_memberIds);
            }
        }
        return _selectRangeIds;
    }

    /**
     * @param f7Param
     * @param selectDatas key:memberId value:memberId, memberNumber, memberName,scope	--旧框架
     * @return
     */
    public static Object returnData(@NotNull MemberF7Parameter f7Param, Map<String, List<String>> selectDatas) {
        // Each value list holds id, number, name and scope by position; the keys are never read,
        // only the values in the map's iteration order.
        if (selectDatas == null) {
            return null;
        }
        IModelCacheHelper modelCacheHelper = null;
        // The cache helper is loaded only when full data is requested; without it,
        // transSelectedRow and transObject fill only the basic columns.
        if (f7Param.isReturnAllData()) {
            modelCacheHelper = ModelCacheContext.getOrCreate(f7Param.getModelId());
        }
        Object returnData = null;
        if (StringUtils.isEmpty(f7Param.getReturnClassName())) {
            //无返回参数类型 为旧F7(旧F7)
            List<Member> _returnData = new ArrayList<>(selectDatas.size());
            for (List<String> select : selectDatas.values()) {
                // The Member constructor takes the name (position 2) before the number (position
                // 1).
                Member _member = new Member(IDUtils.toLong(select.get(0)), select.get(2), select.get(1));
                try {
                    // A scope that is missing or not a number leaves the member's range unset; the
                    // exception is swallowed so the member is still returned.
                    _member.setRange(Integer.parseInt(select.get(3)));
                } catch (Exception e) {
                }
                // The view id is attached only when the parameter marks a view.
                if (f7Param.isView()) {
                    _member.setViewId(f7Param.getViewId());
                }
                _returnData.add(_member);
            }
            returnData = _returnData;
        } else {
            try {
                // The class is resolved by reflection; an unknown name is logged and the method
                // returns null.
                Class<?> _className = Class.forName(f7Param.getReturnClassName());
                // Branches are tried in order: ListSelectedRow, then DynamicObject, then
                // DynamicObjectCollection; a class that is none of these or their supertypes
                // leaves the result null.
                if (_className.isAssignableFrom(ListSelectedRow.class)) {
                    ListSelectedRowCollection _returnData = new ListSelectedRowCollection();
                    for (List<String> select : selectDatas.values()) {
                        ListSelectedRow _data = transSelectedRow(select, modelCacheHelper, f7Param);
                        if (_data != null) {
                            _returnData.add(_data);
                        }
                    }
                    // An empty result is marked with setClearFlag(true) instead of being returned
                    // bare; entries that convert to null do not count.
                    if (_returnData.isEmpty()) {
                        _returnData.setClearFlag(true);
                    }
                    returnData = _returnData;
                } else if (_className.isAssignableFrom(DynamicObject.class)) {
                    // One "PlainObject" type is shared by every object built in this call, and
                    // transObject registers the properties on it.
                    DynamicObjectType dt = new DynamicObjectType("PlainObject");
                    if (f7Param.isMultiSelect()) {
                        DynamicObjectCollection objects = new DynamicObjectCollection();
                        //多选
                        for (List<String> select : selectDatas.values()) {
                            DynamicObject object = transObject(dt, select, modelCacheHelper, f7Param);
                            if (object != null) {
                                objects.add(object);
                            }
                        }
                        returnData = objects;
                    } else {
                        //单选
                        if(!selectDatas.isEmpty()) {
                            // Single-select converts only the first value in map iteration order;
                            // an empty map leaves the result null.
                            returnData = transObject(dt, selectDatas.values().iterator().next(), modelCacheHelper, f7Param);
                        }
                    }
                } else if (_className.isAssignableFrom(DynamicObjectCollection.class)) {
                    DynamicObjectType dt = new DynamicObjectType("PlainObject");
                    DynamicObjectCollection objects = new DynamicObjectCollection();
                    for (List<String> select : selectDatas.values()) {
                        DynamicObject object = transObject(dt, select, modelCacheHelper, f7Param);
                        if (object == null) {
                            continue;
                        }
                        objects.add(object);

                        // In single-select mode the loop stops after the first non-null object, so
                        // the collection holds at most one entry.
                        if (!f7Param.isMultiSelect() && objects.size() >= 1) {
                            break;
                        }
                    }
                    returnData = objects;
                }
            } catch (ClassNotFoundException ex) {
                log.error(CommonServiceHelper.getStackTraceStr(ex));
            }
        }
        return returnData;
    }

    /**
     * The trailing numbers give the position of each column's value in a selection list; pid has
     * no position and is filled from the cache or set to 0.
     */
    private static final String COLUMN_ID = "id"; //0
    private static final String COLUMN_NUMBER = "number";//1
    private static final String COLUMN_NAME = "name";//2
    private static final String COLUMN_SCOPE = "scope";//3
    private static final String COLUMN_PID = "pid";

    /**
     * @param selectData key:memberId value:memberId, memberNumber, memberName,scope	--旧框架
     * @param modelCacheHelper
     * @param f7Param                                                               0: memberId
     *                                                                              1: memberNumber
     *                                                                              2: memberName
     *                                                                              3: scope
     * @return
     */
    private static ListSelectedRow transSelectedRow(List<String> selectData, IModelCacheHelper modelCacheHelper, MemberF7Parameter f7Param) {
        // A null or empty list gives null and the caller skips it; otherwise at least three
        // entries are read, and a fourth when cache enrichment finds the member.
        if (selectData == null || selectData.isEmpty()) {
            return null;
        }
        ListSelectedRow selectedRow = new ListSelectedRow();
        Object _obj = selectData.get(0);
        if (_obj != null) {
            selectedRow.setPrimaryKeyValue(IDUtils.toLong(_obj));
        }
        _obj = selectData.get(1);
        if (_obj != null) {
            selectedRow.setNumber(_obj.toString());
        }
        _obj = selectData.get(2);
        if (_obj != null) {
            selectedRow.setName(_obj.toString());
        }
        // The base map always has pid 0, memberid copied from id, and the parameter's view id,
        // even when the parameter is not a view.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(COLUMN_ID, selectedRow.getPrimaryKeyValue());
        dataMap.put(COLUMN_NUMBER, selectedRow.getNumber());
        dataMap.put(COLUMN_NAME, selectedRow.getName());
        dataMap.put("memberid", selectedRow.getPrimaryKeyValue());
        dataMap.put(COLUMN_PID, 0L);
        dataMap.put("viewid", f7Param.getViewId());

        // Enrichment looks the member up in the cached dimension by view id and member id; when
        // found, it replaces pid and adds long number, level, leaf flag and aggregation type.
        if (modelCacheHelper != null && f7Param != null) {
            Dimension _dimension = modelCacheHelper.getDimension(f7Param.getDimensionId());
            if (_dimension != null) {
                kd.epm.eb.common.cache.impl.Member _member = _dimension.getMember(f7Param.getViewId(), (Long) selectedRow.getPrimaryKeyValue());
                if (_member != null) {
                    dataMap.put(COLUMN_PID, _member.getParentId());
                    dataMap.put("longnumber", _member.getLongNumber());
                    dataMap.put("level", _member.getLevel());
                    dataMap.put("isleaf", _member.isLeaf());
                    dataMap.put("aggoprt", _member.getAggType());

                    // Only the Metric dimension gets isagg, stored as the string "1" or "0".
                    if (SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber())) {
                        //指标
                        dataMap.put("isagg", _member.hasAgg() ? "1" : "0");
                    }
                    // Scope and dimNumber are added only when the cached member is found, so
                    // unenriched rows lack both keys.
                    _obj = selectData.get(3);
                    if (_obj != null) {
                        dataMap.put(COLUMN_SCOPE, _obj);
                    }
                    dataMap.put("dimNumber", f7Param.getDimensionNumber());
                }
            }
        }

        selectedRow.setDataMap(dataMap);
        return selectedRow;
    }

    private static DynamicObject transObject(@NotNull DynamicObjectType dt, List<String> selectData, IModelCacheHelper modelCacheHelper, MemberF7Parameter f7Param) {
        // Only null is rejected; the list is then read at positions 0 to 3, so it needs four
        // entries.
        if (selectData == null) {
            return null;
        }
        // The object is created before the properties are registered on the shared type, and each
        // value is set right after its property is registered.
        DynamicObject _object = new DynamicObject(dt);
        dt.registerSimpleProperty(new DynamicSimpleProperty(COLUMN_ID, Long.class, null));
        dt.registerSimpleProperty(new DynamicSimpleProperty("memberid", Long.class, null));
        Object _obj = selectData.get(0);
        // A null id becomes 0; for example, a value list of null, "A", "a", null gives id 0 and
        // memberid 0.
        Long _id = _obj != null ? IDUtils.toLong(_obj) : 0L;
        _object.set(COLUMN_ID, _id);
        _object.set("memberid", _id);
        dt.registerSimpleProperty(new DynamicSimpleProperty(COLUMN_NUMBER, String.class, null));
        _object.set(COLUMN_NUMBER, selectData.get(1));
        dt.registerSimpleProperty(new DynamicSimpleProperty(COLUMN_NAME, String.class, null));
        _object.set(COLUMN_NAME, selectData.get(2));
        dt.registerSimpleProperty(new DynamicSimpleProperty(COLUMN_SCOPE, String.class, null));
        _obj = selectData.get(3);
        // A missing scope falls back to the index of RangeEnum.ONLY, stored as a string.
        _object.set(COLUMN_SCOPE, _obj != null ? _obj : String.valueOf(RangeEnum.ONLY.getIndex()));
        dt.registerSimpleProperty(new DynamicSimpleProperty(COLUMN_PID, Long.class, null));
        // pid stays 0 unless the cache lookup below finds the member and replaces it with the
        // parent id.
        _object.set(COLUMN_PID, 0L);

        if (modelCacheHelper != null && f7Param != null) {
            Dimension _dimension = modelCacheHelper.getDimension(f7Param.getDimensionId());
            if (_dimension != null) {
                // The lookup uses the stored id, so a null input id is looked up as 0.
                kd.epm.eb.common.cache.impl.Member _member = _dimension.getMember(f7Param.getViewId(), _object.getLong("id"));
                if (_member != null) {
                    _object.set(COLUMN_PID, _member.getParentId());
                    dt.registerSimpleProperty(new DynamicSimpleProperty("longnumber", String.class, null));
                    _object.set("longnumber", _member.getLongNumber());
                    dt.registerSimpleProperty(new DynamicSimpleProperty("level", Integer.class, null));
                    _object.set("level", _member.getLevel());
                    dt.registerSimpleProperty(new DynamicSimpleProperty("aggoprt", String.class, null));
                    _object.set("aggoprt", _member.getAggType());
                    if (SysDimensionEnum.Metric.getNumber().equals(f7Param.getDimensionNumber())) {
                        //指标
                        dt.registerSimpleProperty(new DynamicSimpleProperty("isagg", String.class, null));
                        _object.set("isagg", _member.hasAgg() ? "1" : "0");
                    }
                }
            }
        }

        return _object;
    }

    //f7 默认 无根节点 无范围
    public static class F7 {

        /**
         * Same as the three-argument overload with no close callback.
         */
        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param) {
            open(evt, f7Param, null);
        }

        /**
         * In the event path the platform's own list show parameter is reused rather than a new one
         * being created.
         */
        public void open(@NotNull BeforeF7SelectEvent evt, @NotNull MemberF7Parameter f7Param, CloseCallBack closeCallBack) {
            //校验参数
            f7Param.check();
            // Only BasedataEdit sources are configured; for any other source this method changes
            // nothing, apart from checking the parameter.
            if (evt.getSource() instanceof BasedataEdit) {
                BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();

                // This must come before dealListShowParameter so the loaded ids are both
                // serialized and preselected.
                loadFromBaseDataEdit(f7Param, evt.getOriginalValue());

                ListShowParameter showParameter = evt.getFormShowParameter();
                showParameter.setFormId(getShowFormId());
                dealListShowParameter(showParameter, f7Param, closeCallBack);

                // Existing filters are replaced by the parameter's list filter, and the field's
                // search filter, which other plugins may set, is appended after them.
                List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
                filters.clear();
                //过滤条件
                filters.addAll(f7Param.listFilter().toList());
                if (basedataEdit.getSearchFilter() != null) {
                    //其它插件设置的再加上
                    filters.add(basedataEdit.getSearchFilter());
                }
                //排序
                showParameter.getListFilterParameter().setOrderBy(f7Param.orderBy());

                // Further filter rules apply only when the event comes from one of these three
                // source methods.
                if (F7_LOOKUP_LIST.equals(evt.getSourceMethod())
                        || F7_SET_BY_ID.equals(evt.getSourceMethod())
                        || F7_SET_BY_NUM.equals(evt.getSourceMethod())) {
                    // A view parameter drops every filter: the lookup list gets an id = 0 filter
                    // and hands fuzzy search to NewF7FuzzySearchListener, while set-by-id and
                    // set-by-number filter only by model and dimension.
                    if (f7Param.isView()) {
                        //视图只读
                        //1. 快速打开成员F7 不需要虚拟服务获取数据
                        //2. 不支持走动态模型
                        filters.clear();

                        if (F7_LOOKUP_LIST.equals(evt.getSourceMethod())) {
                            filters.add(new QFilter("id", "=", 0L));

                            basedataEdit.addBasedataFuzzySearchListener(NewF7FuzzySearchListener.getInstance(f7Param));
                        } else {
                            filters.add(new QFilter("model", "=", f7Param.getModelId()));
                            filters.add(new QFilter("dimension", "=", f7Param.getDimensionId()));
                        }
                    } else {
                        // Outside views, the root member is excluded unless the parameter allows
                        // selecting it.
                        cantSelectRoot(filters, f7Param);
                    }
                }
            }
        }

        public void open(@NotNull IFormView view, @NotNull MemberF7Parameter f7Param, @NotNull CloseCallBack closeCallBack) {
            //校验参数
            f7Param.check();
            FormShowParameter showParameter = getShowParameter();
            // The page id joins the view's page id, model id and dimension id; for example page
            // "p1", model 10 and dimension 20 give "p1_10_20", so the same three values always
            // give the same page id.
            showParameter.setPageId(view.getPageId() + "_" + f7Param.getModelId() + "_" + f7Param.getDimensionId());
            dealListShowParameter(showParameter, f7Param, closeCallBack);
            showParameter.setFormId(getShowFormId());
            // Only list parameters get filters and ordering here; unlike the event path, no root
            // exclusion or search filter is added.
            if (showParameter instanceof ListShowParameter) {
                List<QFilter> filters = ((ListShowParameter) showParameter).getListFilterParameter().getQFilters();
                filters.clear();
                //过滤条件
                filters.addAll(f7Param.listFilter().toList());
                ((ListShowParameter) showParameter).getListFilterParameter().setOrderBy(f7Param.orderBy());
            }

            view.showForm(showParameter);
        }

        /**
         * Subclass hook for the view path; F8 returns a plain FormShowParameter instead.
         */
        protected FormShowParameter getShowParameter(){
            return new ListShowParameter();
        }

        /**
         * F7 opens eb_memberf7, F8 eb_memberf8 and F9 eb_memberf9.
         */
        protected String getShowFormId(){
            return DEFAULT_LEAF_LIST;
        }
    }

    //f8 无范围值
    public static class F8 extends F7 {
        /**
         * A plain form parameter makes the view path skip multi-select, preselection, filters and
         * ordering.
         */
        @Override
        protected FormShowParameter getShowParameter(){
            return new FormShowParameter();
        }

        @Override
        protected String getShowFormId(){
            return DEFAULT_LEAF_RANGE;
        }
    }

    //f9 有范围值
    public static class F9 extends F7 {

        /**
         * F9 keeps the list show parameter from F7 and changes only the form it opens.
         */
        @Override
        protected String getShowFormId(){
            return DEFAULT_LEAF_TREE;
        }
    }
}
