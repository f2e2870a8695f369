/*
 * Rewrites the display text of dimension member cells in a row range of the entryentity1 grid when
 * the member display mode changes. For each row and each key in rowDimKeys, the member stored as
 * JSON is read and rebuilt from its id, number and name. In the field named key plus "_text", the
 * text the old mode renders is swapped for the text the new mode renders. Each task counts down
 * the shared latch when done.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;

public class UpdateRowShowTypeTask implements Runnable{


	private IFormView formView = null;
	private int startIndex = 0;
	private int endIndex = 0;
	private CountDownLatch countDownLatch = null;
	private int curThreadIndex = 0;
	/**
	 * Mode the text is currently rendered in; its rendering of the member is what gets searched
	 * for.
	 */
	private MemberShowType curShowType = null;
	private MemberShowType showType = null;
	private List<String> rowDimKeys = null;
	
	private final static Log log = LogFactory.getLog(UpdateRowShowTypeTask.class);
	
	public UpdateRowShowTypeTask(IFormView formView, CountDownLatch countDownLatch,
								List<String> rowDimKeys,
			MemberShowType curShowType, MemberShowType showType,
			int startIndex, int endIndex, int curThreadIndex) {
		super();
		this.formView = formView;
		this.countDownLatch = countDownLatch;
		this.rowDimKeys = rowDimKeys;
		this.curShowType = curShowType;
		this.showType = showType;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.curThreadIndex = curThreadIndex;
	}

	@Override
	public void run() {
		ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
		try {
			DynamicObject rowEntity;
			for (int i = startIndex; i < endIndex; i++) {
				
				
				for (String rowDimKey : rowDimKeys) {
					rowEntity = formView.getModel().getEntryRowEntity("entryentity1", i);
					String memberObj = rowEntity.getString(rowDimKey);
					// Cells with no member, JSON that parses to nothing, or a member without id
					// keep their text.
					if (StringUtils.isEmpty(memberObj)) {
						continue;
					}
					Map<String, Object> memberInfoMap = (Map<String, Object>) SerializationUtils.fromJsonString(memberObj, HashMap.class);
					if(memberInfoMap == null || memberInfoMap.size() == 0) {
						continue;
					}
					Object id = memberInfoMap.get("id");
					if(id == null) {
						continue;
					}
					Member member = new Member(ConvertUtils.toLong(id));
					// number and name must both be present; if either is missing the exception is
					// logged and the rest of this task's rows are skipped.
					member.setNumber(memberInfoMap.get("number").toString());
					member.setName(memberInfoMap.get("name").toString());
					
					//显示值
					String  showValue = rowEntity.getString(rowDimKey + "_text");
					// String.replace changes every occurrence of the old rendering; if none is
					// found the text is stored back unchanged.
					showValue = showValue.replace(instance.getMemberShowValue(member, curShowType), instance.getMemberShowValue(member, showType));
					rowEntity.set(rowDimKey + "_text", showValue);
					
				}

			}
		} catch (Exception e) {
			String errInfo = "updateRowShowTypeProPool-%s: %s";
			log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
			return;
		}finally {
			countDownLatch.countDown();
		}

	}

}
