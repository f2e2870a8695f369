/*
 * Snapshots a list of ReportProcess records into a platform cached DataSet, then reads pages of it
 * back by cache id. cacheToDataSet builds a 13-column row schema and opens a cache builder on an
 * empty "epm" DataSet with a one-hour timeout. It appends one row per process and returns the
 * cache id. getListDataFromCache and getRowCount later take that id to page through the rows and
 * count them. Column names written in createRowMeta must match the names read back in
 * getListDataFromCache, and the column order must match the value order in appendRowToBuilder.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class DataSetHelper {

	private static final Log log = LogFactory.getLog(DataSetHelper.class);
	
	/**
	 * Returns "" when the list is null or empty or when the algo layer throws an AlgoException.
	 * Both readers answer a blank id with an empty result, so a blank id simply means nothing was
	 * cached.
	 */
	public static String cacheToDataSet(List<ReportProcess> reportProcesses){
		try {
			RowMeta rowMeta = createRowMeta();
			CachedDataSet.Builder builder = getCachedBuilder(rowMeta);
			CachedDataSet cachedDataSet = appendRowToBuilder(rowMeta, builder, reportProcesses);
			if(cachedDataSet == null){
				return "";
			}
			return cachedDataSet.getCacheId();
		} catch (AlgoException ex) {
			log.error(ex);
		}
		
		return "";
	}

	/**
	 * Columns are positional: appendRowToBuilder supplies values in exactly this order, so adding
	 * or moving a column means changing both places. The names are the keys the reader uses.
	 */
	private static RowMeta createRowMeta(){
		return RowMetaFactory.createRowMeta(
				new String[]{ "processId", "entityId", "templateId", "periodId", "dataTypeId", "versionId", "status", "modifydate",
				"modifier", "submituser", "submitentity", "submitdate", "approvebill"},
				new DataType[]{DataType.LongType,DataType.LongType,DataType.LongType,DataType.LongType,
				DataType.LongType,DataType.LongType,DataType.StringType,DataType.DateType,
				DataType.LongType, DataType.LongType, DataType.LongType,DataType.DateType,DataType.LongType});
	}

	private static CachedDataSet.Builder getCachedBuilder(RowMeta rowMeta){
		// The built DataSet is empty and only supplies the schema for the cache builder; the rows
		// are appended later by appendRowToBuilder.
		DataSetBuilder epm = Algo.create("epm").createDataSetBuilder(rowMeta);
		DataSet dataSet = epm.build();
		CacheHint hint = new CacheHint();
		// 3600000 ms is one hour. A failed lookup of the cache in either reader is turned into a
		// KDBizException.
		hint.setTimeout(3600000L);
		return  dataSet.cacheBuilder(hint);
	}

	private static CachedDataSet appendRowToBuilder(RowMeta rowMeta, CachedDataSet.Builder builder,
													List<ReportProcess> reportProcesses){
		// Returning null here lets cacheToDataSet return "" instead of caching an empty dataset.
		if(CollectionUtils.isEmpty(reportProcesses)){
			return null;
		}
		for (ReportProcess reportProcess : reportProcesses){
			// One row per process, with values in createRowMeta's column order; for example
			// getId() fills processId and getApproveBillId() fills approvebill.
			Row row = RowFactory.createRow(rowMeta, new Object[] { reportProcess.getId(),reportProcess.getEntityId(),
					reportProcess.getTemplateId(), reportProcess.getPeriodId(), reportProcess.getDataTypeId(),
					reportProcess.getVersionId(), reportProcess.getStatus(), reportProcess.getModifyDate(), reportProcess.getModifier(),
					reportProcess.getSubmitUser(), reportProcess.getSubmitEntity(), reportProcess.getSubmitDate(), reportProcess.getApproveBillId()
			});
			builder.append(row);
		}
		return builder.build();
	}

	/**
	 * startIndex and length go straight to getList, so paging follows the cached dataset's own row
	 * order; startIndex 20 with length 10 asks for the third page of ten. Each row is rebuilt into
	 * a new ReportProcess field by field, mirroring the write side.
	 */
	public static List<ReportProcess> getListDataFromCache(String cacheId, int startIndex, int length){
		List<ReportProcess> result = new ArrayList<>(16);
		if(StringUtils.isBlank(cacheId)){
			return result;
		}
		try {
			CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
			List<Row> list = cacheDataSet.getList(startIndex, length);
			for (Row row : list){
				Long processId = row.getLong("processId");
				Long entityId = row.getLong("entityId");
				Long templateId = row.getLong("templateId");
				Long periodId = row.getLong("periodId");
				Long dataTypeId = row.getLong("dataTypeId");
				Long versionId = row.getLong("versionId");
				String status = row.getString("status");
				Date modifydate = row.getDate("modifydate");
				Long modifier = row.getLong("modifier");
				Long submituser = row.getLong("submituser");
				Long submitentity = row.getLong("submitentity");
				Date submitdate = row.getDate("submitdate");
				Long approvebill = row.getLong("approvebill");

				ReportProcess reportProcess = new ReportProcess();
				reportProcess.setId(processId);
				reportProcess.setEntityId(entityId);
				reportProcess.setTemplateId(templateId);
				reportProcess.setPeriodId(periodId);
				reportProcess.setDataTypeId(dataTypeId);
				reportProcess.setVersionId(versionId);
				reportProcess.setStatus(status);
				reportProcess.setModifyDate(modifydate);
				reportProcess.setModifier(modifier);
				reportProcess.setSubmitUser(submituser);
				reportProcess.setSubmitEntity(submitentity);
				reportProcess.setSubmitDate(submitdate);
				reportProcess.setApproveBillId(approvebill);

				result.add(reportProcess);
			}
			return result;
		} catch (Exception exception){
			// Any failure while reading, such as an unknown or timed-out cache id, is logged and
			// rethrown as a KDBizException. Its localized message asks the user to refresh the
			// page.
			log.error(exception);
			throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请重新刷新页面。", "", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * A blank id yields 0 rather than an error; otherwise failures are handled the same way as in
	 * getListDataFromCache.
	 */
	public static Integer getRowCount(String cacheId){
		try {
			if(StringUtils.isBlank(cacheId)){
				return 0;
			}
			CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
			return cacheDataSet.getRowCount();
		} catch (Exception exception){
			log.error(exception);
			throw new KDBizException(ResManager.loadKDString("当前页面数据已过期，请重新刷新页面。", "", "epm-eb-formplugin", new Object[0]));
		}
	}

}
