/*
 * A mutable bean that carries a type string, a title and a report process id, all null until their
 * setters run.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

public class ReportOrTaskPojo implements Serializable {

    private String typeString;
    private String titleString;
    /**
     * Boxed Long, so an unset id reads as null rather than zero and must be checked before
     * unboxing.
     */
    private Long reportProcessIdLong;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public Long getReportProcessIdLong() {
        return reportProcessIdLong;
    }

    public void setReportProcessIdLong(Long reportProcessIdLong) {
        this.reportProcessIdLong = reportProcessIdLong;
    }
}
