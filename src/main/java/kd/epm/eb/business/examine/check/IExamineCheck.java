/*
 * Contract for running examine checks. checkReport checks a report or a dimension setting as a
 * whole and can be limited to given examine ids and extra dimension filters. checkByExamine starts
 * from one examine id, and both methods return their result as a String.
 */
package kd.epm.eb.business.examine.check;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.eb.common.enums.TriggerEventEnum;

public interface IExamineCheck {
	
	/**
	 * 校验 报表或者维度设定整体校验
	 * @param modelId
	 *            体系id
	 * @param reportId
	 *            报表id
	 * @param examineIds
	 *            需要额外限制的校验项
	 * @return 校验结果
	 */
	public String checkReport(IFormView viewShow,Long modelId, Long reportId,
			Set<Long> examineIds,TriggerEventEnum triggerEvent, 
			List<Map<String,Set<String>>> otherFilterDim,Map<String, Long> curSelDims);
	
	
	public String checkByExamine(Long examinationId, Long formulaValue, Set<Long> ids,TriggerEventEnum triggerEvent);

}
