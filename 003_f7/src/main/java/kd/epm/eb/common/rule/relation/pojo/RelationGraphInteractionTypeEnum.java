package kd.epm.eb.common.rule.relation.pojo;

public enum RelationGraphInteractionTypeEnum {
}
