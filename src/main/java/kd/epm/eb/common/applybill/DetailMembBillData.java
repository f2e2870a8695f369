/*
 * Holds the working data of a bill's detail member rows: the raw row values, row status records
 * under string and long keys, and nested member info maps.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Because the class is serializable, the values placed in allRowData must be serializable too when
 * it is written.
 */
public class DetailMembBillData implements Serializable {

    private List<Object[]> allRowData = new ArrayList<>(16);
    private Map<String,RowDataStatus> detailRowStatus = new HashMap<>(16);
    private Map<Long,RowDataStatus> sourceDataRowStatus = new HashMap<>(16);
    /**
     * The inner values pair a leaf flag with a long number wrapped in "!".
     */
    private Map<String,Map<String,DimMemberInfo>> longNumOfDimMemb = new HashMap<>(16);

    public List<Object[]> getAllRowData() {
        // Getters return the live collections, so callers fill them in place.
        return allRowData;
    }

    public void setAllRowData(List<Object[]> allRowData) {
        // Setters replace the collection outright, null included.
        this.allRowData = allRowData;
    }

    public Map<String,RowDataStatus> getDetailRowStatus() {
        return detailRowStatus;
    }

    public void setDetailRowStatus(Map<String,RowDataStatus> detailRowStatus) {
        this.detailRowStatus = detailRowStatus;
    }

    public Map<Long,RowDataStatus> getSourceDataRowStatus() {
        return sourceDataRowStatus;
    }

    public void setSourceDataRowStatus(Map<Long,RowDataStatus> sourceDataRowStatus) {
        this.sourceDataRowStatus = sourceDataRowStatus;
    }

    public Map<String,Map<String,DimMemberInfo>> getLongNumOfDimMemb() {
        return longNumOfDimMemb;
    }

    public void setLongNumOfDimMemb(Map<String,Map<String,DimMemberInfo>> longNumOfDimMemb) {
        this.longNumOfDimMemb = longNumOfDimMemb;
    }
}
