/*
 * Releases the budget recorded for a business document. It scans the document's control-record
 * tables for the models involved and refuses when another document has already offset against this
 * one. It then passes the model ids, business model id, tables and a local LogStats to a
 * ReturnCalc run through the inherited lock. Stats here come from a fresh LogStats, not the
 * inherited stats object.
 */
package kd.epm.eb.control.impl;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.calc.ReturnCalc;
import kd.epm.eb.control.utils.BgControlUtils;

public class ReturnBudgetImpl extends AbstractControlImpl {

    private static final Log log = LogFactory.getLog(ReturnBudgetImpl.class);

    public ReturnBudgetImpl(IControlParameter parameter) {
        super(parameter);
    }

    /**
     * getParameter() is dereferenced immediately, so a null parameter fails with
     * NullPointerException.
     */
    public void returnBudget() throws KDBizException{
        LogStats stats = new LogStats("budget-control-log : ");
        stats.addInfo("begin-returnBudget.");
        stats.addInfo(getParameter().getEntityNumber());
        stats.addInfo(getParameter().getBizId());
        ReturnCalc returnCalc = ReturnCalc.getInterface();
        returnCalc.setParameter(getParameter());
        Set<Long> modelIds = new HashSet<>();
        Long modelId = null;
        Set<String> tables = BgControlUtils.getCRTable(getParameter().getEntityNumber(), getParameter().getBizId());
        // With no specific control-record table found, the default table "t_eb_bgcontrolrecord" is
        // queried.
        if(tables.isEmpty()){
        	tables.add("t_eb_bgcontrolrecord");
        }
        String sql = null;
        for(String table:tables){
        	// Only the table name is concatenated; the business id is bound as a parameter.
        	sql =  "select fid, fmodelid from " + table + " where fbizid = ?";
	        try (DataSet rst = DB.queryDataSet("queryBgRecord", BgBaseConstant.epm, sql,new Object[]{getParameter().getBizId()}))
	        {
	          if(rst != null){
	            Row row = null ;
	            while(rst.hasNext()){
	              row = rst.next();
	              modelId = row.getLong("fmodelid");
	              // Null and zero model ids are skipped, so the set holds only real model ids.
	              if(modelId != null && modelId != 0){
	                modelIds.add(modelId);
	              }
	            }
	          }
	        }
        }
        
        // The offset check runs after the scan and regardless of whether any model ids were found.
        if(this.hasOffset(tables)){
        	throw new KDBizException(ResManager.loadKDString("下游单据已经有对当前单据的冲减记录，不能再进行删除预算的操作。", "ReturnBudgetImpl_0", "epm-eb-business", new Object[0]));
        }
        
        if(!modelIds.isEmpty()){
          Long busModelId = 0L;
          // Only the first model id decides this. When it has a business model, the id is parsed
          // from the first table's name after the "t_eb_cr" prefix; for example, "t_eb_cr42" gives
          // 42.
          if(CommonUtils.hasBusinessModel(IDUtils.toLong(modelIds.toArray()[0]))){
            //从CR表名中取业务模型id
            String crTable = tables.toArray()[0].toString();
            busModelId = Long.valueOf(crTable.substring("t_eb_cr".length()));
          }
          stats.addInfo("modelIds size = " + modelIds.size());
          returnCalc.setModelIds(modelIds);
          returnCalc.setBusModelId(busModelId);
          returnCalc.setCrTables(tables);
          returnCalc.setStats(stats);
          if(!modelIds.isEmpty()){
            lock(returnCalc);
          }
        }

        stats.addInfo("end-returnBudget.");
        log.info(stats.toString());

    }

    /**
     * 检查是否有对当前记录的冲减
     */
    protected boolean hasOffset(Set<String> tables){
    	if (tables == null || tables.isEmpty()) {
			return false;
		}
    	String sql = null;
    	for(String table : tables){
    		sql = "select top 1 fid from "+table+" where fbizid <> ? and frefbizid = ?";
    		try {
    			try (DataSet ds = DB.queryDataSet("checkOffset", BgBaseConstant.epm, sql,new Object[]{getParameter().getBizId(), getParameter().getBizId()})) {
					if (ds != null && ds.hasNext()) {
						return true;
					}
				}
			} catch (Exception ex) {
				log.error("returnBudget-checkOffset error.", ex);
				throw new KDBizException(ex.getMessage());
			}
    	}
    	return false;
    }
}
