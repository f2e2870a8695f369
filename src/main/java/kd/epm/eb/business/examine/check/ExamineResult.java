/*
 * Holds the result of one examine item against one report. It carries report and examine
 * identifiers, the expression with its alias, the check settings (type, deviation, behavior) and a
 * list of ExamineResultEntry rows. equals compares the text from toString, and hashCode folds the
 * same fields in the same order. Two results therefore match when every field, including the cause
 * map and all entries, renders the same way.
 */
package kd.epm.eb.business.examine.check;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;

/**
 * 校验结果
 *
 */
public class ExamineResult implements Serializable {

	private static final long serialVersionUID = -8225007829552376676L;

	private Map<String, Object> cause = null;

	public Map<String, Object> getCause() {
		return cause;
	}

	public void setCause(Map<String, Object> cause) {
		this.cause = cause;
	}

	private String examineFormula = null;

	public String getExamineFormula() {
		return examineFormula;
	}

	public void setExamineFormula(String examineFormula) {
		this.examineFormula = examineFormula;
	}

	private Long reportId = null;

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public Long getReportId() {
		return reportId;
	}

	private String reportName = null;

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportName() {
		return reportName;
	}

	private String reportNumber = null;

	public void setReportNumber(String reportNumber) {
		this.reportNumber = reportNumber;
	}

	public String getReportNumber() {
		return reportNumber;
	}

	private Long examineId = null;

	public void setExamineId(Long examineId) {
		this.examineId = examineId;
	}

	public Long getExamineId() {
		return examineId;
	}

	private String examineName = null;

	public void setExamineName(String examineName) {
		this.examineName = examineName;
	}

	public String getExamineName() {
		return examineName;
	}

	private String examineNumber = null;

	public void setExamineNumber(String examineNumber) {
		this.examineNumber = examineNumber;
	}

	public String getExamineNumber() {
		return examineNumber;
	}

	private String express = null;

	public void setExpress(String express) {
		this.express = express;
	}

	public String getExpress() {
		return express;
	}

	private String exprAlias = null;

	public void setExprAlias(String exprAlias) {
		this.exprAlias = exprAlias;
	}

	public String getExprAlias() {
		return exprAlias;
	}

	// start:参照配置
	private String checkType = ExamineCheckTypeEnum.RELATIVE_VALUE.getValue();

	public void setCheckType(String checkType) {
		this.checkType = checkType;
	}

	public String getCheckType() {
		return checkType;
	}

	/**
	 * Stays null until set; toString prints it as "null" and hashCode counts it as 0.
	 */
	private BigDecimal deviation = null;

	public void setDeviation(BigDecimal deviation) {
		this.deviation = deviation;
	}

	public BigDecimal getDeviation() {
		return deviation;
	}

	/**
	 * Defaults to the FORBID behavior code.
	 */
	private String checkBehavior = ExamineBehaviorEnum.FORBID.getValue();

	public void setCheckBehavior(String checkBehavior) {
		this.checkBehavior = checkBehavior;
	}

	public String getCheckBehavior() {
		return checkBehavior;
	}

	// end

	private List<ExamineResultEntry> entrys = new LinkedList<>();

	public List<ExamineResultEntry> getEntrys() {
		return entrys;
	}

	/**
	 * Equality rests on toString, so it depends on how the cause map and each entry print. For
	 * example, deviations of 1.0 and 1.00 print differently, so the results are unequal, and
	 * BigDecimal.hashCode also differs for them.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof ExamineResult) {
			// The cast is guarded by the instanceof check above.
			if ((this.toString().equals(((ExamineResult) obj).toString()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The fields and their order here define equality, so add any new field to both this method
	 * and hashCode.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("cause:").append(cause).append(",");
		sb.append("examineFormula:").append(examineFormula).append(",");

		sb.append("reportId:").append(reportId).append(",");
		sb.append("reportName:").append(reportName).append(",");
		sb.append("reportNumber:").append(reportNumber).append(",");

		sb.append("examineId:").append(examineId).append(",");
		sb.append("examineName:").append(examineName).append(",");
		sb.append("examineNumber:").append(examineNumber).append(",");

		// 公式和维度
		sb.append("express:").append(express).append(",");
		sb.append("exprAlias:").append(exprAlias).append(",");
		sb.append("checkType:").append(checkType).append(",");
		sb.append("deviation:").append(deviation).append(",");
		sb.append("checkBehavior:").append(checkBehavior).append(",");

		sb.append("entrys:").append(entrys);
		return sb.toString();
	}

	/**
	 * Starts at 17 and, for each field in the same order as toString, multiplies by 31 and adds
	 * the field's hash, with null adding 0. checkType and checkBehavior have defaults, so they add
	 * their string hashes even when never set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + ((cause == null) ? 0 : cause.hashCode());
		result = prime * result + ((examineFormula == null) ? 0 : examineFormula.hashCode());

		result = prime * result + ((reportId == null) ? 0 : reportId.hashCode());
		result = prime * result + ((reportName == null) ? 0 : reportName.hashCode());
		result = prime * result + ((reportNumber == null) ? 0 : reportNumber.hashCode());

		result = prime * result + ((examineId == null) ? 0 : examineId.hashCode());
		result = prime * result + ((examineName == null) ? 0 : examineName.hashCode());
		result = prime * result + ((examineNumber == null) ? 0 : examineNumber.hashCode());

		// 公式和维度
		result = prime * result + ((express == null) ? 0 : express.hashCode());
		result = prime * result + ((exprAlias == null) ? 0 : exprAlias.hashCode());

		result = prime * result + ((checkType == null) ? 0 : checkType.hashCode());
		result = prime * result + ((deviation == null) ? 0 : deviation.hashCode());
		result = prime * result + ((checkBehavior == null) ? 0 : checkBehavior.hashCode());

		// entrys is created with the object, so its hash is used here; an empty list hashes to 1.
		result = prime * result + ((entrys == null) ? 0 : entrys.hashCode());
		return result;
	}

}
