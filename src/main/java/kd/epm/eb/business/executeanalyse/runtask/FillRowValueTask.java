/*
 * Fills already created entry rows of a form with prepared field values, one slice per task so
 * several tasks can fill a large grid in parallel. A task walks indices from startIndex up to but
 * excluding endIndex and sets every key of insertEntryValues.get(i) on the shared form model at
 * row newEntryRows[i].
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FillRowValueTask implements Runnable{

	private IFormView formView = null;
	private List<Map<String, Object>> insertEntryValues = null;
	private int startIndex = 0;
	private int endIndex = 0;
	private CountDownLatch countDownLatch = null;
	private int curThreadIndex = 0;
	/**
	 * Parallel to insertEntryValues: newEntryRows[5] = 12 sends map 5 to entry row 12.
	 */
	private int[] newEntryRows = null;
	
	private final static Log log = LogFactory.getLog(FillRowValueTask.class);
	
	public FillRowValueTask(IFormView formView, List<Map<String, Object>> insertEntryValues, 
			CountDownLatch countDownLatch, int[] newEntryRows,
			int startIndex, int endIndex, int curThreadIndex) {
		super();
		this.formView = formView;
		this.insertEntryValues = insertEntryValues;
		this.countDownLatch = countDownLatch;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.curThreadIndex = curThreadIndex;
		this.newEntryRows = newEntryRows;
	}

	@Override
	public void run() {
		try {
			for (int i = startIndex; i < endIndex; i++) {
				//获取新增行的值，将数据填充到对应的新增行
				Map<String, Object> insertEntryValue = insertEntryValues.get(i);
				int newEntryRow = newEntryRows[i];
				insertEntryValue.forEach((key, value) -> formView.getModel().setValue(key, value, newEntryRow));
			}
		} catch (Exception e) {
			String errInfo = "fillRowValueProPool-%s: %s";
			log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
			return;
		}finally {
			// Runs whether the loop finished or failed, so a caller awaiting the latch is
			// released; a failure is only logged and the rest of this slice is skipped.
			countDownLatch.countDown();
		}

	}

}
