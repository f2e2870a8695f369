/*
 * Serializable result holder for one analysis report: its template, attachment file id, report
 * code and name, plus a success flag set by whoever fills it in.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.io.Serializable;

import kd.epm.eb.formplugin.analysereport.entity.AnalyseReportTemplate;

public class AnalyseRptEntity implements Serializable{

    private static final long serialVersionUID = 1179687674668133376L;

    // 当前报表模板
    AnalyseReportTemplate rptTemp;
    // 附件id
    Long fileId;
    // 报表编码
    String rptNumber;
    // 报表名称
    String rptName;

	// 是否成功
	private boolean status = false;

    public AnalyseReportTemplate getRptTemp() {
        return rptTemp;
    }

    public void setRptTemp(AnalyseReportTemplate rptTemp) {
        this.rptTemp = rptTemp;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getRptNumber() {
        return rptNumber;
    }

    public void setRptNumber(String rptNumber) {
        this.rptNumber = rptNumber;
    }

    public String getRptName() {
        return rptName;
    }

    public void setRptName(String rptName) {
        this.rptName = rptName;
    }

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	/**
	 * The template is printed through its own toString, and the text quotes the code and name so
	 * empty strings can be told apart from null.
	 */
	@Override
	public String toString() {
		return "AnalyseWebOfficeEntity{" +
				"rptTemp=" + rptTemp +
				", fileId=" + fileId +
				", rptNumber='" + rptNumber + '\'' +
				", rptName='" + rptName + '\'' +
				", status=" + status +
				'}';
	}
}
