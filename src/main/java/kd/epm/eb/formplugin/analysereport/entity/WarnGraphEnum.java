/*
 * Lists warning graph choices. Each constant has an index "0" to "5", the symbol text shown as
 * content, and a localized description from the private factories. The none constant has empty
 * content, so it shows no symbol.
 */
package kd.epm.eb.formplugin.analysereport.entity;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum WarnGraphEnum {
    none("0","",getNoneName()),
    up("1","↑",getUpName()),
    down("2","↓",getDownName()),
    square("3","□",getSquareName()),
    circular("4","○",getCircularName()),
    triangle("5","△",getTriangleName());

    WarnGraphEnum(String index, String content,MultiLangEnumBridge describe) {
        this.index = index;
        this.content = content;
        this.describe = describe;
    }

    /**
     * Scans all constants and returns the symbol for a matching index. An unmatched index throws
     * KDBizException, and a null index throws NullPointerException from equals.
     */
    private String getContentByIndex(String index) {
        for (WarnGraphEnum value : WarnGraphEnum.values()) {
            if(index.equals(value.index)) {
                return value.content;
            }
        }
        throw new KDBizException("not fond correct graph by " + index);
    }

    private String index;
    private String content;
    private MultiLangEnumBridge describe;

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The description is resolved through loadKDString on each call.
     */
    public String getDescribe() {
        return describe.loadKDString();
    }

    /**
     * Enum constants are singletons, so this setter and the others change the value for all code
     * that uses the constant.
     */
    public void setDescribe(String describe) {
        this.describe = new MultiLangEnumBridge (describe,"","");
    }

    private static MultiLangEnumBridge getTriangleName() {
        return new MultiLangEnumBridge("三角形","WarnGraphEnum_6","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getCircularName() {
        return new MultiLangEnumBridge("圆形","WarnGraphEnum_5","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getSquareName() {
        return new MultiLangEnumBridge("正方形","WarnGraphEnum_4","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getDownName() {
        return new MultiLangEnumBridge("下箭头","WarnGraphEnum_2","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getUpName() {
        return new MultiLangEnumBridge("上箭头","WarnGraphEnum_1","epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getNoneName() {
        return new MultiLangEnumBridge("不适用","WarnGraphEnum_0","epm-eb-formplugin");
    }
}
