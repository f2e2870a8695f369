/*
 * Calls RuleUpdateServiceImpl.parseMdxToRuleObj on a new eb_bizruleset object whose formulastring
 * names members by key, and checks the MDX written into mdxLeft and mdxRight. The members map
 * resolves each MBR:[key] to its Account member, so k1 becomes [Account].[A3]. The same service
 * must then refuse a formula without an equals sign and, in testParse, a constant left side.
 */
package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/** A stored rule's formula re-parsed into the MDX of its left and right sides. */
class RuleUpdateServiceImplTest {

    /**
     * Builds a formula member whose one referenced dimension member is Account with the given
     * number, which is what the MDX text is made from.
     */
    private static FormulaMemberPojo member(String key, String account) {
        FormulaMemberPojo pojo = new FormulaMemberPojo();
        pojo.setMemberKey(key);
        DimMemberPojo dimMember = new DimMemberPojo();
        dimMember.setDimNumber("Account");
        dimMember.setNumber(account);
        pojo.setRefDimMembers(Collections.singletonList(dimMember));
        return pojo;
    }

    @Test
    void writesTheMdxOfBothSides() {
        HostData.reset();
        Map<String, FormulaMemberPojo> members = new HashMap<>();
        members.put("k1", member("k1", "A3"));
        members.put("k2", member("k2", "A1"));
        members.put("k3", member("k3", "A2"));
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("eb_bizruleset");
        rule.set("number", "R1");
        // Keys map k1 to A3, k2 to A1 and k3 to A2, so the formula reads A3 = A1 * (A2 + 1).
        rule.set("formulastring", "MBR:[k1]=MBR:[k2]*(MBR:[k3]+1)");
        RuleUpdateServiceImpl service = RuleUpdateServiceImpl.getInstance();
        service.parseMdxToRuleObj(rule, members, Collections.emptyMap(), Collections.emptyList(), Collections.emptyMap(), 1L);
        assertEquals("([Account].[A3])", rule.getString("mdxLeft"));
        // a product on the right is wrapped so that an empty operand reads as empty
        assertEquals("CoalesceEmpty(([Account].[A1]) * (([Account].[A2]) + 1))", rule.getString("mdxRight"));

        // Without "=" there is no left side, and parseMdxToRuleObj must throw KDBizException.
        rule.set("formulastring", "MBR:[k2]+MBR:[k3]");
        assertThrows(KDBizException.class, () -> service.parseMdxToRuleObj(rule, members, Collections.emptyMap(),
                Collections.emptyList(), Collections.emptyMap(), 1L));
        // A constant on the left of "=" must fail in the parser itself with ParseException.
        assertThrows(ParseException.class, () -> service.testParse("1=MBR:[k2]"));
    }
}
