/*
 * Adds one text column to the member list for each custom property of the current model and
 * dimension, and fills those columns with each member's property values. beforeCreateListColumns
 * must run first: it records the lowercased column keys in propertyKeys. For each page,
 * beforePackageData then loads the value names for the page's members into propertyValues, under
 * keys built the same way as the columns. packageData then swaps a cell's format value for the
 * looked-up value when that format value is one of the recorded keys. When there are no
 * properties, the key set stays empty and both data steps do nothing.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.DynamicTextListColumn;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;

/**
 * 带属性列的成员选择控件
 */
public class MemberListPropF7 extends MemberListF7 {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // 填充属性值
        if (evt.getFormatValue() == null) {
            return;
        }
        String _formatValue = evt.getFormatValue().toString();
        // For a property numbered "Color", the key is "property_color", and such a cell gets that
        // member's value for that property, or null if it has none.
        if (evt.getFormatValue() != null && getPropertyKeys().contains(_formatValue)) {
            String fillValue = this.getFillPropertyValue(evt.getRowData(), _formatValue, getPropertyValues());
            evt.setFormatValue(fillValue);
        }
    }

    // region 属性的关联

    /**
     * 子类可通过覆盖，获取属性的值
     * 默认的从存储 getPropertyValues 获取属性值
     */
    protected String getFillPropertyValue(DynamicObject member, String propKey, Map<Long, Map<String, String>> propertyValues) {
        // Any missing input gives null, so the cell shows nothing rather than failing.
        if (member == null || propKey == null || propertyValues == null || propertyValues.isEmpty()) {
            return null;
        }

        String fillValue = null;
        // The outer map is keyed by the member's long id, the same id that beforePackageData put
        // into it.
        Map<String, String> propValue = propertyValues.get(member.getLong("id"));
        if (propValue != null) {
            fillValue = propValue.get(propKey);
        }
        return fillValue;
    }

    /**
     * A linked set keeps column order and ignores a property number that appears twice.
     */
    private final Set<String> propertyKeys = Sets.newLinkedHashSet();

    protected Set<String> getPropertyKeys() {
        return propertyKeys;
    }

    /**
     * Maps member id to a map from property key (for example "property_color") to the value's
     * display name.
     */
    private final Map<Long,Map<String,String>> propertyValues = Maps.newLinkedHashMap();

    protected Map<Long,Map<String,String>> getPropertyValues(){
        return propertyValues;
    }

    /**
     * 加载列头为 成员的属性
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        MemberF7Parameter _f7Param = getF7Parameter();
        // The properties are looked up by the model and dimension carried in the selector
        // parameter.
        Map<Object,DynamicObject> properties = CustomPropertyUtils.getCustomProperty(_f7Param.getModelId(),_f7Param.getDimensionId());

        if (properties==null || properties.isEmpty()){
            return;
        }

        for (DynamicObject _property : properties.values()) {

            String propertyKey = "property_" + _property.getString("number");
            // Keys are lowercased so they match the keys built for values in beforePackageData.
            propertyKey = propertyKey.toLowerCase();

            this.getPropertyKeys().add(propertyKey);


            DynamicTextListColumn column = createDynamicColumn(propertyKey, _property.getString("name"));
            args.addListColumn(column);
        }

    }
    // endregion

    // region 填充显示值

    /**
     * 获取本页显示数据的属性值
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {

        super.beforePackageData(evt);
        // With no property columns there is nothing to fill, so the value queries are skipped.
        if (this.getPropertyKeys().isEmpty()){
            return;
        }

        LogStats stats = new LogStats("budget-log : ");
        stats.addInfo("begin-beforePackageData.");

        // 获取本页成员
        DynamicObjectCollection data = evt.getPageData();

        List<Object> memberIds = Lists.newArrayListWithExpectedSize(data.size());
        for (DynamicObject member : data) {
            memberIds.add(member.getLong("id"));
        }
        // The result maps each member id to the ids of the property values assigned to it.
        Map<Long, Set<Long>> propValueMap = CustomPropertyUtils.queryPropertyValue(memberIds);
        if (propValueMap != null && !propValueMap.isEmpty()) {

            // 获取本页成员属性值
            Set<Long> propValueIds = Sets.newLinkedHashSet();
            // All value ids on the page are merged so one query loads every value record.
            for (Set<Long> valueIdS : propValueMap.values()) {
                propValueIds.addAll(valueIdS);
            }

            Map<Object, DynamicObject> propValues = CustomPropertyUtils.getCustomPropertyValue(propValueIds,"id,name,property.id,property.number");
            if (propValues != null && !propValues.isEmpty()) {

                // 按成员组装属性键与属性值
                for (Map.Entry<Long, Set<Long>> entry : propValueMap.entrySet()) {
                    Map<String,String> propertyMap = new HashMap<>(entry.getValue().size());
                    for (Long propertyId : entry.getValue()) {
                        DynamicObject property = propValues.get(propertyId);
                        // A value id with no loaded record is skipped rather than stored as null.
                        if (property == null) {
                            continue;
                        }
                        // The key comes from the value's owning property number, lowercased
                        // exactly as in beforeCreateListColumns.
                        propertyMap.put("property_" + property.getString("property.number").toLowerCase(), property.getString("name"));
                    }
                    // Putting by member id replaces any map stored for that member on an earlier
                    // page.
                    this.getPropertyValues().put(entry.getKey(), propertyMap);
                }
            }
        }
        stats.addInfo("end-beforePackageData.");
        log.info(stats.toString());
    }

    // endregion
}
