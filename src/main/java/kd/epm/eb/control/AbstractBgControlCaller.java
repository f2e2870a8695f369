/*
 * Validates the arguments of budget-control calls and writes the control operation log that the
 * batch calls depend on. Each check throws KDBizException with a message from ResourceUtils, so a
 * bad argument stops the call before any budget work starts. writeControlLog inserts a row into
 * t_eb_bgcontroloperlog in a separate transaction and returns the generated id, which subclasses
 * pass into ControlParameter.
 */
package kd.epm.eb.control;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.resource.ResourceUtils;
import kd.epm.eb.common.utils.StringUtils;

public abstract class AbstractBgControlCaller implements IBgControlCaller {
	
	/**
	 * 检验业务参数
	 * @param entityNumber 业务单据标识
	 * @param bizId 业务单据ID
	 */
	protected void checkBizParam(String entityNumber, String bizId) {
        if (StringUtils.isEmpty(entityNumber)) throw new KDBizException(ResourceUtils.errorBizEntityNumber());
        if (StringUtils.isEmpty(bizId)) throw new KDBizException(ResourceUtils.errorBizId());
	}
	/**
	 * 验证业务单据
	 * @param bizObj 业务单据实体
	 */
	protected void checkBizParam(DynamicObject bizObj) {
		// An object whose data entity type is null is rejected in the same way as a null object.
		if (bizObj == null || bizObj.getDataEntityType() == null) 
			throw new KDBizException(ResourceUtils.errorDynamicObject());
	}
	
	/**
	 * 验证业务单据
	 * @param bizObjs 业务单据实体
	 */
	protected void checkBizParam(DynamicObject[] bizObjs) {
		// An empty array fails with the same message as a null one; otherwise each element is
		// checked in turn, and the first bad one stops the loop.
		if (bizObjs == null || bizObjs.length == 0) 
			throw new KDBizException(ResourceUtils.errorDynamicObject());
		for(DynamicObject bizObj : bizObjs) {
			checkBizParam(bizObj);
		}
	}
	
	/**
	 * 验证业务操作
	 * @param operation 业务操作
	 */
	protected void checkBizParam(String operation) {
		if (StringUtils.isEmpty(operation))
			throw new KDBizException(ResourceUtils.errorOperation());
	}
	
	/**
	 * 验证业务单据
	 * @param bizObjMaps 业务单据Map集合
	 */
	protected void checkBizParam(List<Map<String, Object>> bizObjMaps) {
		if (bizObjMaps == null || bizObjMaps.isEmpty()) 
			throw new KDBizException(ResourceUtils.errorDynamicObject());
		for(Map<String, Object> bizObjMap : bizObjMaps) {
			// Each map needs the keys id, bostype and either number or billno. Only the presence
			// of a key is checked, so a key mapped to null passes. The first map that fails aborts
			// the whole batch.
			if (!bizObjMap.containsKey("id")) 
				throw new KDBizException(ResourceUtils.errorBizId());
			if (!bizObjMap.containsKey("number") && !bizObjMap.containsKey("billno")) 
				throw new KDBizException(ResourceUtils.errorBizNumber());
			if (!bizObjMap.containsKey("bostype")) 
				throw new KDBizException(ResourceUtils.errorDynamicObject());
		}
	}
	
	/**
	 * 写入控制操作日志
	 * @param bizObjMaps 操作数据集合
	 * @param operation 操作
	 * @return globalId 日志ID
	 */
	protected long writeControlLog(List<Map<String, Object>> bizObjMaps, String operation) {
		if (bizObjMaps == null || bizObjMaps.isEmpty()) 
			throw new KDBizException(ResourceUtils.errorDynamicObject());
		long globalId = 0;
		// If the log table does not exist, no row is written and 0 is returned as the log id.
		boolean hasControlLog = DB.exitsTable(BgBaseConstant.epm, "t_eb_bgcontroloperlog");
		if (hasControlLog) {
			// Only the first map supplies the entity, bill id and bill number, so one log row
			// stands for the whole batch.
			Map<String, Object> bizObjMap = bizObjMaps.get(0);	
			globalId = DBServiceHelper.genGlobalLongId();
			String entityNumber = (String)bizObjMap.get("bostype");
			String bizId = (String)bizObjMap.get("id");
			String billNumber = (String)bizObjMap.get("number");
			// number is preferred; billno is used only when number is empty.
			if (StringUtils.isEmpty(billNumber)) {
				billNumber = (String)bizObjMap.get("billno");
			}
			// requiresNew runs the insert in its own transaction, so the log row is committed or
			// rolled back apart from any transaction the caller holds.
			try(TXHandle tx = TX.requiresNew("eb/AbstractBgControlCaller/writeControlLog")){
				try {
					DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontroloperlog (fid, fentitynumber, fbillid, fbillnumber, fcreatedate, foperation, fparams) values (?,?,?,?,?,?,?)", 
							new Object[] {globalId, entityNumber, bizId, billNumber, new Date(System.currentTimeMillis()), operation, Character.valueOf('0')});
				} catch(Exception ex ) {
					// Rollback is marked before rethrowing so that the handle closed by
					// try-with-resources discards the insert; the exception still reaches the
					// caller.
					tx.markRollback();
					throw ex;
				}
			}
		}
		return globalId;
	}
}
