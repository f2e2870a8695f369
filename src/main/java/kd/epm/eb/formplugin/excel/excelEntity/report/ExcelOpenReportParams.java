package kd.epm.eb.formplugin.excel.excelEntity.report;

import java.util.Map;

/**
 * What the Excel add-in sends to open or work on a report: the report it picked from the report
 * list, the page it works in, the page-dimension members, the selected range and a value (the
 * entered cell value, or the key of a clicked item).
 */
public class ExcelOpenReportParams {

    private ExcelReportList.ExcelReportBaseInfo baseInfo;
    private String pageCacheId;
    private Map<String, Long> dimFilterParams;
    private Integer dataUnit;
    private boolean refresh;
    private Integer startrow;
    private Integer startcol;
    private Integer endrow;
    private Integer endcol;
    private Object value;

    public ExcelReportList.ExcelReportBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(ExcelReportList.ExcelReportBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public String getPageCacheId() {
        return pageCacheId;
    }

    public void setPageCacheId(String pageCacheId) {
        this.pageCacheId = pageCacheId;
    }

    public Map<String, Long> getDimFilterParams() {
        return dimFilterParams;
    }

    public void setDimFilterParams(Map<String, Long> dimFilterParams) {
        this.dimFilterParams = dimFilterParams;
    }

    public Integer getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(Integer dataUnit) {
        this.dataUnit = dataUnit;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public Integer getStartrow() {
        return startrow;
    }

    public void setStartrow(Integer startrow) {
        this.startrow = startrow;
    }

    public Integer getStartcol() {
        return startcol;
    }

    public void setStartcol(Integer startcol) {
        this.startcol = startcol;
    }

    public Integer getEndrow() {
        return endrow;
    }

    public void setEndrow(Integer endrow) {
        this.endrow = endrow;
    }

    public Integer getEndcol() {
        return endcol;
    }

    public void setEndcol(Integer endcol) {
        this.endcol = endcol;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
