package kd.epm.eb.common.rule.edit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * The tools of the rule editor's tool tree. A tool with a show string inserts it into the formula;
 * a tool without one, under ALL, opens the function page with its key as the function type: the
 * finance functions (the Recognition ones) through FINANCE, the others by their function name.
 */
public enum ToolEnum {

    COMPUTE("compute", "运算符", null, null),
    ADD("add", "+", COMPUTE, "+"),
    SUBTRACT("subtract", "-", COMPUTE, "-"),
    MULTIPLY("multiply", "*", COMPUTE, "*"),
    DIVIDE("divide", "/", COMPUTE, "/"),
    LEFTBRACKET("leftbracket", "(", COMPUTE, "("),
    RIGHTBRACKET("rightbracket", ")", COMPUTE, ")"),
    LOGIC("logic", "逻辑", null, null),
    IF("if", "IF", LOGIC, "IF( , , )"),
    AND("and", "AND", LOGIC, "AND"),
    OR("or", "OR", LOGIC, "OR"),
    EQUAL("equal", "=", LOGIC, "="),
    NOTEQUAL("notequal", "<>", LOGIC, "<>"),
    GREATER("greater", ">", LOGIC, ">"),
    LESS("less", "<", LOGIC, "<"),
    GREATEREQUAL("greaterequal", ">=", LOGIC, ">="),
    LESSEQUAL("lessequal", "<=", LOGIC, "<="),
    MATH("math", "数学", null, null),
    ROUND("round", "ROUND", MATH, "ROUND( , )"),
    SumRange("SumRange", "SumRange", MATH, "@SumRange( )"),
    ALL("all", "函数", null, null),
    FINANCE("finance", "财务函数", ALL, null),
    IsChild("IsChild", "IsChild", ALL, null),
    Count("Count", "Count", ALL, null);

    private final String key;
    private final String name;
    private final ToolEnum parent;
    private final String showStr;

    ToolEnum(String key, String name, ToolEnum parent, String showStr) {
        this.key = key;
        this.name = name;
        this.parent = parent;
        this.showStr = showStr;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return ResManager.loadKDString(name, "ToolEnum_" + name(), "epm-eb-common");
    }

    public ToolEnum getParent() {
        return parent;
    }

    public String getShowStr() {
        return showStr;
    }

    public static ToolEnum getToolEnumByKey(String key) {
        for (ToolEnum toolEnum : values()) {
            if (toolEnum.key.equals(key)) {
                return toolEnum;
            }
        }
        return null;
    }

    /** The tools directly under the given key; the empty key (the tree's root) gives the top tools. */
    public static List<ToolEnum> getToolsByParentKey(String parentKey) {
        List<ToolEnum> tools = new ArrayList<>(16);
        for (ToolEnum toolEnum : values()) {
            String key = toolEnum.parent == null ? "" : toolEnum.parent.key;
            if (key.equals(parentKey)) {
                tools.add(toolEnum);
            }
        }
        return tools;
    }
}
