package kd.epm.eb.formplugin.report.designer;

import java.io.Serializable;

/**
 * The query settings of a report query that are shared with it: data unit, hidden empty rows and
 * columns, and how members are shown.
 */
public class ShareSettingDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataUnit;

    private String hideEmptyDataRow;

    private String hideEmptyDatCol;

    private String memberShowType;

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getHideEmptyDataRow() {
        return hideEmptyDataRow;
    }

    public void setHideEmptyDataRow(String hideEmptyDataRow) {
        this.hideEmptyDataRow = hideEmptyDataRow;
    }

    public String getHideEmptyDatCol() {
        return hideEmptyDatCol;
    }

    public void setHideEmptyDatCol(String hideEmptyDatCol) {
        this.hideEmptyDatCol = hideEmptyDatCol;
    }

    public String getMemberShowType() {
        return memberShowType;
    }

    public void setMemberShowType(String memberShowType) {
        this.memberShowType = memberShowType;
    }
}
