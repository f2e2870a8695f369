package kd.epm.eb.spread.template.dimension;

import kd.epm.eb.spread.template.IBaseEntry;

/**
 * A dimension as a template names it: id, number, name, its place in the model and the entity that
 * holds its members.
 */
public interface IDimension extends IBaseEntry {
    int getDSeq();
    void setDSeq(int dSeq);
    String getMemberModel();
    void setMemberModel(String memberModel);
    String getFieldMapped();
    void setFieldMapped(String fieldMapped);
}
