/*
 * The contract every expression node meets: OLAP text, loading from JSON and parsing text.
 */
package kd.epm.eb.business.expr.face;

/**
 * 表达式节点：toString 为公式文本，toOlap 为多维计算使用的文本
 */
public interface IExpress {

    public String toOlap();

    public void fromJson(String json);

    public IExpress parse(String express);
}
