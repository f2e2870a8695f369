/*
 * A plain bean behind IDimension: it stores the id, number, name, sequence, member model and field
 * mapping it is given and computes nothing. Each field is null or zero until its setter runs.
 */
package kd.epm.eb.spread.template.dimension;

public class DefaultDimension implements IDimension {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Zero until setDSeq is called.
     */
    private int dSeq;
    private String memberModel;
    /**
     * BatchMembEntity.addDimension sets every other field but leaves this one null.
     */
    private String fieldMapped;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getDSeq() {
        return dSeq;
    }

    @Override
    public void setDSeq(int dSeq) {
        this.dSeq = dSeq;
    }

    @Override
    public String getMemberModel() {
        return memberModel;
    }

    @Override
    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    @Override
    public String getFieldMapped() {
        return fieldMapped;
    }

    @Override
    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }
}
