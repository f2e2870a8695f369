/*
 * Builds and filters the dynamic columns of an apply template's entry. qFlterNoDetailRecord drops
 * rows whose dimension member is not a leaf. addFieldAps adds the field metadata for each column,
 * and registEntryDynamicProps registers the matching runtime properties. initControl creates a
 * grid control bound to the field of the same key, so the column key is the identifier these
 * methods share. createBaseDataProp builds a basedata property that is not stored.
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * 申请模板的行数据处理
 */
public class ApplyTemplateUtils {

    /**
     * 去掉维度列不是明细成员的行：列值为成员ID，按该维度的视图（没有视图时按维度）判断是否明细
     *
     * @param keyMapDimNum  维度列标识 -> 维度编码
     * @param viewIds       维度编码 -> 视图ID
     * @param dimColumnKeys 维度列标识
     * @param columnIndex   列标识 -> 行数组下标
     */
    public static void qFlterNoDetailRecord(List<Object[]> rowDatas, Map<String, String> keyMapDimNum, IModelCacheHelper modelCacheHelper,
                                            Map<String, Long> viewIds, List<String> dimColumnKeys, Map<String, Integer> columnIndex) {
        // Null rows or no dimension columns remove nothing; keyMapDimNum, columnIndex and
        // modelCacheHelper are used without null checks.
        if (rowDatas == null || dimColumnKeys == null) {
            return;
        }
        Iterator<Object[]> iterator = rowDatas.iterator();
        // Rows are dropped through Iterator.remove, which avoids a ConcurrentModificationException
        // while looping.
        while (iterator.hasNext()) {
            Object[] row = iterator.next();
            for (String key : dimColumnKeys) {
                String dimNumber = keyMapDimNum.get(key);
                Integer index = columnIndex.get(key);
                // A column with no dimension, no index, an index past the row's end or an empty
                // value is skipped and does not cause removal.
                if (dimNumber == null || index == null || index >= row.length || row[index] == null) {
                    continue;
                }
                Long viewId = viewIds == null ? null : viewIds.get(dimNumber);
                // The cell must hold a Long member ID; any other type throws ClassCastException.
                Long memberId = (Long) row[index];
                // With a view ID, the member and its leaf status come from that view's hierarchy;
                // otherwise they come from the dimension's own tree.
                Member member = viewId == null ? modelCacheHelper.getMember(dimNumber, memberId)
                        : modelCacheHelper.getMember(dimNumber, viewId, memberId);
                // An unknown member is treated like a non-leaf. Example: a row whose entity column
                // holds a member with children is removed. The break stops checking its other
                // columns because the row is already gone.
                if (member == null || !member.isLeaf()) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * 按列配置给分录加字段：数值列为按列小数位的数值字段，其余为文本字段
     *
     * @param groupColumns 不为空时按分组标题收集列标识（分组标题 -> 列标识），有分组标题的列表头为“分组标题-列标题”
     * @param readOnly     只读时列不必录
     * @param titles       列标识 -> 表头，替换列自身的标题；为空时用列标题
     */
    public static void addFieldAps(EntryAp entryAp, Map<String, List<String>> groupColumns, List<BaseColumn> columns,
                                   boolean readOnly, Map<String, String> titles) {
        for (BaseColumn column : columns) {
            // The override is used whenever titles contains the key, even when it maps the key to
            // null.
            String title = titles != null && titles.containsKey(column.getKey()) ? titles.get(column.getKey()) : column.getTitle();
            // Example: group "Q1" and title "Amount" give the header "Q1-Amount", and the key is
            // listed under "Q1". Without groupColumns, the group title is ignored for the header
            // as well.
            if (groupColumns != null && column.getGrouptitle() != null) {
                groupColumns.computeIfAbsent(column.getGrouptitle(), k -> new ArrayList<>()).add(column.getKey());
                title = column.getGrouptitle() + "-" + title;
            }
            Field field;
            // Only NumberField columns get a decimal field with the column's scale; every other
            // type becomes text.
            if (column.getFieldtype() == FieldTypeEnum.NumberField) {
                DecimalField decimalField = new DecimalField();
                decimalField.setScale(column.getScale());
                // Zero values are shown instead of being left blank.
                decimalField.setZeroShow(true);
                field = decimalField;
            } else {
                field = new TextField();
            }
            field.setKey(column.getKey());
            field.setName(new LocaleString(title));
            // On a read-only entry no column is mandatory, whatever the column says.
            field.setMustInput(!readOnly && column.getIsmustinput());
            FieldAp fieldAp = new FieldAp();
            // Id and key both use the column key, the same key the grid controls and the
            // registered properties use.
            fieldAp.setId(column.getKey());
            fieldAp.setKey(column.getKey());
            fieldAp.setName(new LocaleString(title));
            fieldAp.setField(field);
            entryAp.getItems().add(fieldAp);
        }
    }

    /**
     * 给分录表格建列控件（数值列或文本列），绑定到同名的分录字段
     */
    public static void initControl(OnGetControlArgs e, String controlKey, String entryKey, EntryGrid grid, FieldTypeEnum fieldType) {
        // Only TextField gets a TextEdit; any other type, numbers included, gets a plain
        // FieldEdit.
        FieldEdit edit = fieldType == FieldTypeEnum.TextField ? new TextEdit() : new FieldEdit();
        edit.setKey(controlKey);
        // The control key doubles as the field key, so a field with this key must exist in the
        // entry.
        edit.setFieldKey(controlKey);
        edit.setEntryKey(entryKey);
        edit.setView(grid.getView());
        edit.setModel(grid.getModel());
        grid.getItems().add(edit);
        // Handing the control to the event makes it the control returned for this key.
        e.setControl(edit);
    }

    /**
     * 单选基础资料属性：显示名称，引用ID存在“属性名_id”
     */
    public static BasedataProp createBaseDataProp(String key, String baseEntityId) {
        // The display name is the key itself, not a readable caption.
        BasedataProp prop = new BasedataProp(key, baseEntityId);
        prop.setDisplayName(new LocaleString(key));
        // Both the property and its reference-ID property ignore the database, and the empty alias
        // maps no column.
        prop.setDbIgnore(true);
        prop.setAlias("");
        prop.getRefIdProp().setDbIgnore(true);
        return prop;
    }

    /**
     * 给分录注册各列的属性（不入库）：数值列为数值，其余为文本
     */
    public static void registEntryDynamicProps(EntryType entryType, List<BaseColumn> columns) {
        for (BaseColumn column : columns) {
            // Number columns get BigDecimal properties that default to zero; all other columns get
            // text properties.
            DynamicSimpleProperty prop = column.getFieldtype() == FieldTypeEnum.NumberField
                    ? new DynamicSimpleProperty(column.getKey(), BigDecimal.class, BigDecimal.ZERO) : new TextProp(column.getKey());
            // The property name is the column key, which must match the field keys from
            // addFieldAps.
            prop.setName(column.getKey());
            prop.setDisplayName(new LocaleString(column.getTitle()));
            // Not stored: the property lives only in memory.
            prop.setDbIgnore(true);
            prop.setAlias("");
            entryType.registerSimpleProperty(prop);
        }
    }
}
