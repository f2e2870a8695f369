/*
 * Loads a dimension-member mapping's entry rows once at construction. It then turns a business
 * member into a budget-dimension member taken from the model cache. When auxiliary data is
 * enabled, a value read from the bill's fields must also match. mapping scans the rows in order
 * and stops at the first row whose business value matches, and whose auxiliary value matches when
 * auxiliary data is used. A LogStats set through setStats receives a note when the target member
 * of that row is missing.
 */
package kd.epm.eb.control.impl.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 维度成员映射（eb_dimmembermapping）：业务成员（可加辅助资料）映射为预算维度成员
 */
public class BgItemMapping implements Serializable {

    private static final long serialVersionUID = 2893390124466316254L;

    private final BizModel model;
    private final String number;
    private final boolean useAssistData;
    /** 每行：业务成员编码、辅助资料编码、维度成员编码 */
    private final List<String[]> items = new ArrayList<>();
    /**
     * Transient, so it is null after deserialization and missing targets go unlogged until
     * setStats is called again.
     */
    private transient LogStats stats;

    public BgItemMapping(BizModel model, DynamicObject mapping) {
        this.model = model;
        this.number = mapping.getString("number");
        this.useAssistData = mapping.getBoolean("useassistdata");
        for (DynamicObject entry : mapping.getDynamicObjectCollection("entryentity")) {
            // Column 0 is matched against the business number or ID, column 1 against the
            // auxiliary value, and column 2 is the target member number in the source member's
            // dimension.
            items.add(new String[] {entry.getString("showbizmember"), entry.getString("showbizmemberext"), entry.getString("dimmemnumber")});
        }
    }

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    /**
     * 返回 [预算成员, 实际成员]，两者都是映射到的维度成员；没有匹配行时都为 null
     *
     * @param equalsNumber true 按成员编码匹配，false 按成员ID匹配
     */
    public Member[] mapping(boolean equalsNumber, BgControlScheme scheme, Member member, Map<String, Object> propValueMap) {
        Member[] members = new Member[2];
        // With equalsNumber false the ID is compared as text, so member ID 1001 matches a row
        // whose business column is "1001".
        String bizValue = equalsNumber ? member.getNumber() : String.valueOf(member.getId());
        // The auxiliary value is read once per call, and column 1 is only compared when auxiliary
        // data is on.
        String extValue = useAssistData ? getExtValue(scheme, member, propValueMap) : null;
        for (String[] item : items) {
            if (!bizValue.equals(item[0]) || (useAssistData && !StringUtils.equals(extValue, item[1]))) {
                continue;
            }
            // The target is looked up in the same dimension as the incoming member, so a mapping
            // never moves a value to another dimension.
            kd.epm.eb.common.cache.impl.Member target = model.getModelCache().getMember(member.getDimension().getNumber(), item[2]);
            if (target != null) {
                Member mapped = Member.loadFormCache(target);
                mapped.setMapping(true);
                members[0] = mapped;
                // Slot 1 gets its own loadFormCache result instead of reusing the object in slot
                // 0, and both are flagged as mapped.
                members[1] = Member.loadFormCache(target);
                members[1].setMapping(true);
            } else if (stats != null) {
                stats.addInfo("mapping " + number + " target not found: " + item[2]);
            }
            // The loop stops at the first matching row even when its target is missing. Later rows
            // with the same keys are never tried, and the result stays [null, null].
            break;
        }
        return members;
    }

    /**
     * 维度的辅助资料字段值（单据字段值按字段标识放在 propValueMap 中）
     */
    private String getExtValue(BgControlScheme scheme, Member member, Map<String, Object> propValueMap) {
        if (scheme == null || propValueMap == null) {
            return null;
        }
        String dimNumber = member.getDimension().getNumber();
        String field;
        // The bill field is chosen by dimension: entity, account, currency and change type each
        // have their own scheme field, and any other dimension asks the scheme for its
        // user-defined auxiliary field.
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            field = scheme.getOrgUnitExtFields();
        } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            field = scheme.getAccountExtFields();
        } else if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) {
            field = scheme.getCurrencyExtFields();
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
            field = scheme.getChangeTypeExtField();
        } else {
            field = scheme.getUserDefendExt(member.getDimension());
        }
        // The field identifier is used directly as the key into propValueMap, and a non-null value
        // is turned into text with toString.
        Object value = field == null ? null : propValueMap.get(field);
        return value == null ? null : value.toString();
    }
}
