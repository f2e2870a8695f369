/*
 * Checks a bill against the budget and builds the occupation and execution records the check
 * produces. calc first gathers the bill's own id and its upstream ids, loads their existing
 * control records, and splits the control parameters into occupation and execute lists.
 * occupationRequest then writes new records, including negative deductions against upstream
 * occupation, and sets each parameter's remaining balance. calc sums those balances per dimension
 * key and per control group, runs the BalanceCheckUtils roll-ups, calls each parameter's calc, and
 * writes PASS or BEYOND plus the warning flag into the parameter's result. setParameter and
 * setControlParams must be called before calc, and the records collect in bgControlRecords for the
 * caller.
 */
package kd.epm.eb.control.impl.calc;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BooleanProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BillFieldTypeEmum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.ChangeTypeServiceHelper;
import kd.epm.eb.common.utils.EntityUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.ResultCause;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;

import org.apache.commons.compress.utils.Lists;

/**
 * Holds the state of one balance check; the fluent setters return this so an instance can be set
 * up in a single chained expression.
 */
public class BalanceCheck {
	
    /**
     * Static logger used for full record dumps, while stats collects the per-check diagnostic
     * lines.
     */
    private static Log log = LogFactory.getLog(BalanceCheck.class);
	
    /**
     * Diagnostics sink passed to the constructor; calc, setBillWarningStatus and occupationRequest
     * call addInfo on it without a null check.
     */
    private LogStats stats = null;
	protected LogStats getStats() {
        return stats; 
    }
	
	/**
	 * Control request for the bill being checked; calc returns false at once when it is null.
	 */
	private IControlParameter parameter = null;
	public BalanceCheck setParameter(IControlParameter parameter) {
		this.parameter = parameter;
		return this;
	}
	public IControlParameter getParameter() {
		return parameter;
	}
	
	/**
	 * Parameters to check, one per controlled line; calc needs this to be non-empty, and check
	 * iterates it without a null guard.
	 */
	private Collection<IControlParam> controlParams = null;
	public BalanceCheck setControlParams(Collection<IControlParam> controlParams) {
		this.controlParams = controlParams;
		return this;
	}
	public Collection<IControlParam> getControlParams() {
		return this.controlParams;
	}
	
	/**
	 * 占用/执行记录，统一在检查业务中产生
	 */
	private Collection<BgControlRecord> bgControlRecords = new ArrayList<>();	
	/**
	 * Returns the live list that occupation, request and occupationRequest append to; nothing in
	 * this class clears it, so it holds every record from every call on this instance.
	 */
	public Collection<BgControlRecord> getBgControlRecords() {
		return bgControlRecords;
	}
	
	public BalanceCheck(LogStats stats) {
		this.stats = stats;
	}
	
	/**
	 * 静态工厂方法
	 * @param stats
	 * @return
	 */
	public static BalanceCheck getInterface(LogStats stats) {
		// Same as the constructor; the stats argument is kept as given.
		return new BalanceCheck(stats);
	}
	
	// 变动类型缓存
	private Map<Long, Map<String, Map<String, Object>>> changeTypes =  new HashMap<>();
	
	// 预占/实占和释放判断
	// 已占的按上游单据+相同维度值的管控余额进行匹配	
	// 先从本单取负金额匹配，再从上游单据记录取管控余额	
	/**
	 * 计算单据检查
	 * @return 计算不通过：false 检查通过：true
	 */
	// 无控制参数返回：false
	// 有控制参数不通过：false
	// 有控制参数通过：true
	public boolean calc() {
		// Without a parameter or at least one control parameter there is nothing to check, so the
		// method falls through to return false.
		if(this.getParameter() != null && this.getControlParams() != null && !this.getControlParams().isEmpty()) {
			// Write-off parameters name the upstream bill they reverse; that bill's id is
			// collected here so its records are neither loaded nor deducted from.
			Set<String> writeOffIds = Sets.newHashSetWithExpectedSize(this.getControlParams().size());
			for (IControlParam controlParam : this.getControlParams()) {
				if(controlParam.isWriteOffs()) {
					// 冲销参数关联的上游单据id
					writeOffIds.add(controlParam.getRefBizId());
				}
			}
			// 所有单据(包含自己和所有上游单据)的id集合
			Set<String> bizIds = Sets.newLinkedHashSet();//数据需要根据插入顺序排序，使用LinkedHashSet进行存取
			// Insertion order is the deduction order later: own bill, source units, source ids on
			// the bill object, entry source ids, then the upstream id. The set keeps only the
			// first position of a repeated id.
			bizIds.add(getParameter().getBizId());
			if(getParameter().getDataManager().getSourceBizUnit() != null) {
				for(HashSet<Long> sIds:getParameter().getDataManager().getSourceBizUnit().values()) {
					for(Long sId:sIds) {
						bizIds.add(String.valueOf(sId));
					}
				}
			}
			
			// Blank ids are skipped so that no empty key reaches the record query.
			Map<String,Set<String>> sources = EntityUtils.getSourceIds(this.getParameter().getBizObj());
			for(Set<String> ids:sources.values()) {
				for(String id:ids) {
					if(StringUtils.isNotEmpty(id)) {
						bizIds.add(id);
					}
				}
			}
			List<Map<String, Object>> objMaps = this.getParameter().getBizObjMaps();
			if(objMaps != null) {
				for(Map<String, Object> entry:objMaps) {
					String sourceId = (String)entry.get("sourceid");
					if(StringUtils.isNotEmpty(sourceId)) {
						bizIds.add(sourceId);
					}
				}
			}
			// 加入上游单据id
			if(StringUtils.isNotEmpty(getParameter().getDataManager().getUpstreamId())){
				bizIds.add(getParameter().getDataManager().getUpstreamId());
			}
			// Removal happens after every source has been added, so a reversed bill is dropped
			// whichever source supplied it.
			if(!writeOffIds.isEmpty()) {
				// 移除发生冲销的单据id
				bizIds.removeAll(writeOffIds);
			}
			
			getStats().addInfo("bizIds = " + JSON.toJSONString(bizIds));
			//先将有上游关联的记录查询出来			
			List<BgControlRecord> records = BgControlRecordUtils.query(bizIds, this.getParameter().getDataManager().getModel(), true);
			// The size is logged only when records were found; an empty or null result sends
			// occupationRequest down its no-history path.
			if(records != null && !records.isEmpty()) {
				getStats().addInfo("recordsSize = " + records.size());
			}
			
			// One timestamp is shared by every record this check creates, so all of them carry the
			// same creation time.
			Date createTime = new Date();
			List<IControlParam> occupations = new ArrayList<>();
			List<IControlParam> executes = new ArrayList<>();			
			
			// NOTCONTROL and any other control type go into neither list, so they produce no
			// records, but they still take part in the balance sums below.
			for (IControlParam controlParam : this.getControlParams()) {
				if(controlParam.getControlType() == ControlTypeEnum.OCCUPATION) {
					occupations.add(controlParam);
				} else if(controlParam.getControlType() == ControlTypeEnum.EXECUTE) {
					executes.add(controlParam);
				} else if(controlParam.getControlType() == ControlTypeEnum.NOTCONTROL) {
				}
			}			
			// 本单及来源单据的bizId集合，顺序分别为本单，直接来源单，最远溯源单据
			LinkedHashSet<String> controlBizIds = calcControlBizIds();
			// Rebuilds the same ordered ids as above and re-applies the write-off removal;
			// occupationRequest walks this order, so the bill's own occupation is consumed before
			// its sources'.
			controlBizIds.addAll(bizIds);
			if(!writeOffIds.isEmpty()) {
			    // 移除发生冲销的单据id
                controlBizIds.removeAll(writeOffIds);
			}
			getStats().addInfo("controlBizIds = " + JSONUtils.toString(controlBizIds));
			// Occupations run before executes: records created here are already in
			// bgControlRecords when the execute pass checks which of the bill's old occupation
			// keys still have a matching record.
			if(!occupations.isEmpty()) {				
				this.occupationRequest(occupations, controlBizIds, records, createTime, false);
			}
			
			if(!executes.isEmpty()) {
				this.occupationRequest(executes, controlBizIds, records, createTime, true);
			}
			
			// key: 维度key, value: 控制余额
			Map<String, BigDecimal> mergeAmends = new TreeMap<String, BigDecimal>(String::compareTo);
			// 调整判断树的数据
			Map<String, BigDecimal> mergeAdjustCheckAmends = new TreeMap<String, BigDecimal>(String::compareTo);
			
			// key: ctrlGroupKey, value: 控制余额
			Map<String, BigDecimal> groupAmends = Maps.newHashMapWithExpectedSize(this.getControlParams().size());
			// key: ctrlGroupKey, value: 调整判断的控制余额
			Map<String, BigDecimal> groupAdjustCheckAmends = Maps.newHashMapWithExpectedSize(this.getControlParams().size());
			
			//相同的 BgDataKey 的管控参数分类
			Map<String,List<IControlParam>> controlParamMap = Maps.newHashMapWithExpectedSize(this.getControlParams().size());
			// Maps a group key to every parameter that adds into that group's total; the group
			// roll-up reads it.
			Map<String, List<IControlParam>> groupParamMap = Maps.newHashMapWithExpectedSize(this.getControlParams().size());
			String dataKey,groupNoKey;
			//每个维度key调整后的余额合计
			Map<String,BigDecimal> totalAdjustAmendMap = new HashMap<>(16);
			// Sums each parameter's amend by dimension key; for example, amends of 100 and -30 on
			// the same key give 70. Adjust-check amounts are summed twice, into the tree map and
			// into totalAdjustAmendMap, and the second copy is handed back to the parameters
			// later.
			for (IControlParam controlParam : this.getControlParams()) {
					dataKey = controlParam.getMemberKeyByBudget();//维度key-管控模型使用
					BigDecimal amend = mergeAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
					amend = amend.add(controlParam.getAmend());
					mergeAmends.put(dataKey, amend);
					if(controlParam.getAdjustCheckFlag()){
						//调整判断树
						BigDecimal adjustCheckAmend = mergeAdjustCheckAmends.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
						adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
						mergeAdjustCheckAmends.put(dataKey, adjustCheckAmend);
						//同管控维度的调整判断金额
						BigDecimal totalAdjustAmend = totalAdjustAmendMap.computeIfAbsent(dataKey, f -> BigDecimal.ZERO);
						totalAdjustAmend = totalAdjustAmend.add(controlParam.getAdjustCheckAmend());
						totalAdjustAmendMap.put(dataKey,totalAdjustAmend);
					}
					List<IControlParam> params = controlParamMap.computeIfAbsent(dataKey, f -> Lists.newArrayList());
					params.add(controlParam);
					
					// 针对同成员的进行分组合计处理					
					int groupNo = controlParam.getSetting() == null ? 0 : controlParam.getSetting().getGroupNo();
					groupNoKey = null;
					if(groupNo > 0) {
						String ctrlGroupKey = controlParam.getGroupKey();
						
						// Kept for the parent-group loop below, so the parameter's own group is
						// not added twice.
						groupNoKey = ctrlGroupKey;
						
						amend = groupAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
						amend = amend.add(controlParam.getAmend());
						groupAmends.put(groupNoKey, amend);
						//调整判断树
						if (controlParam.getAdjustCheckFlag()){
							BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(groupNoKey, f -> BigDecimal.ZERO);
							adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
							groupAdjustCheckAmends.put(groupNoKey, adjustCheckAmend);
						}
						
						// key: ctrlGroupKey, value: 同组的控制参数
						params = groupParamMap.computeIfAbsent(groupNoKey, f -> Lists.newArrayList());
						params.add(controlParam);						
					}
					
					//实际控制范围树的处理
					for(BgControlSetting setting:controlParam.getActParentGroupSetting()) {
						
						// A parent setting whose key equals the parameter's own group key is
						// skipped; without this, the amend would be counted twice in the same
						// group.
						String ctrlGroupKey = controlParam.getGroupKey(setting);
						String actGroupNoKey = ctrlGroupKey;
						if(StringUtils.equals(groupNoKey, actGroupNoKey)){
							continue;
						}
						
						amend = groupAmends.computeIfAbsent(actGroupNoKey, f -> BigDecimal.ZERO);
						amend = amend.add(controlParam.getAmend());
						groupAmends.put(actGroupNoKey, amend);
						//调整判断树
						if (controlParam.getAdjustCheckFlag()) {
							BigDecimal adjustCheckAmend = groupAdjustCheckAmends.computeIfAbsent(actGroupNoKey, f -> BigDecimal.ZERO);
							adjustCheckAmend = adjustCheckAmend.add(controlParam.getAdjustCheckAmend());
							groupAdjustCheckAmends.put(actGroupNoKey, adjustCheckAmend);
						}
						
						params = groupParamMap.computeIfAbsent(actGroupNoKey, f -> Lists.newArrayList());
						params.add(controlParam);	
					}
			}
			
			
			Map<String, Boolean> isEbModelMap = new HashMap<>();
			// isEbModelMap starts empty and is shared by both roll-up calls; parentAmends from the
			// first call is an input to the second.
			Map<String, BigDecimal> parentAmends = BalanceCheckUtils.calcParentAmount(mergeAmends, controlParamMap, isEbModelMap);
			
			BalanceCheckUtils.calcSumPeriodAmount(mergeAmends, parentAmends, controlParamMap, isEbModelMap);
			
			// 针对同成员的进行分组合计处理
			BalanceCheckUtils.calcSumPeriodGroupAmount(groupAmends, groupParamMap);
			
			//同BgDataKey的管控参数调整判断金额处理
			if (getParameter().isHasAdjustCheck()) {
				//相同的BgDataKey的管控参数，调整后余额一致
				handleControlParamMapBySameBgDataKey(controlParamMap,totalAdjustAmendMap);
				// 默认总额树的处理
				BalanceCheckUtils.calcSumAdjustCheckPeriodAmount(mergeAdjustCheckAmends, controlParamMap);
				// 维度树的处理
				BalanceCheckUtils.calcSumAdjustCheckPeriodPeriodGroupAmount(groupAdjustCheckAmends, groupParamMap);
			}

			//计算
			for (IControlParam controlParam : this.getControlParams()) {
				//存在调整判断时，则需要取调整后的余额来计算
				if (controlParam.getAdjustCheckFlag()) {
					// A parameter flagged for adjust check is measured against the adjusted
					// totals; every other parameter uses the plain totals.
					controlParam.calc(mergeAdjustCheckAmends, groupAdjustCheckAmends);
				} else {
					controlParam.calc(mergeAmends, groupAmends);
				}
				
				// The over-budget flag is cleared when the control manager does not compute
				// balance, when the parameter is NOTCONTROL, or when it is a write-off, so these
				// never block or raise a warning.
				if(controlParam.isBeyondBudget() && (!getParameter().getControlManager().isCalcBalance()
												|| controlParam.getControlType().getIndex() == ControlTypeEnum.NOTCONTROL.getIndex()
												|| controlParam.isWriteOffs())) {    //发生冲销的也不进行超预算处理
					//本单是无控制，无需预警
					controlParam.setBeyondBudget(false);
				}
			}
			
			//如果余额有小于0，则当前控制检查状态是超预算
			//1、判断模型超预算刚性控制
			//2、判断模板是否超预算刚性控制
			//3、考虑模板、模型都是弹性控制
			Boolean isPass = !this.getControlParams().stream().anyMatch(param -> param.isBeyondBudget() && (this.getParameter().getControlManager().isValidBalance()
					|| (param.getSetting() != null && !param.getSetting().isBeyond())));
			// isPass and the result agree: both fail when an over-budget parameter has a rigid
			// setting (isBeyond false), or when the manager validates balance. Rigid causes are
			// reported first; the second branch reports every over-budget parameter only when no
			// rigid one exists.
			if(this.getControlParams().stream().anyMatch(param -> param.getSetting() != null && !param.getSetting().isBeyond() && param.isBeyondBudget())){
				List<IControlParam> collect = this.getControlParams().stream().filter(param -> param.getSetting() != null && !param.getSetting().isBeyond() && param.isBeyondBudget()).collect(Collectors.toList());
				getParameter().getResult().setResult(ControlResultEnum.BEYOND);
				for(IControlParam iControlParam:collect){
					getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam,iControlParam.getSetting().isBeyond()));
				}
			}else{
				if (this.getControlParams().stream().anyMatch(param -> this.getParameter().getControlManager().isValidBalance() && param.isBeyondBudget())) {
					getParameter().getResult().setResult(ControlResultEnum.BEYOND);
					List<IControlParam> collect = this.getControlParams().stream().filter(param -> this.getParameter().getControlManager().isValidBalance() && param.isBeyondBudget()).collect(Collectors.toList());
					for(IControlParam iControlParam:collect){
						getParameter().getResult().addCause(ResultCause.createFromControlParam(iControlParam,iControlParam.getSetting().isBeyond()));
					}
				} else {
					getParameter().getResult().setResult(ControlResultEnum.PASS);
				}
			}
			//获取单据的超预算预警字段名称并设置预警值
			//本单预警是真才预警
			if(this.getControlParams().stream().anyMatch(param -> param.isBeyondWarning()) ){
				// Only the first warning parameter's bill id is used, and it is parsed as a long;
				// the flag is written as "1".
				IControlParam controlParam = this.getControlParams().stream().filter(param -> param.isBeyondWarning()).findFirst().get();
				String billId = controlParam.getBizId();
				String formId = this.getParameter().getEntityNumber();
				if(StringUtils.isNotEmpty(billId)){
					this.setBillWarningStatus(Long.parseLong(billId), formId, this.getParameter().getBizObj(), "1");
                }
			}else{//有控参数和无控参数都需要消除预警
				// Nothing warns, so the flag is reset to "0" using the first parameter's bill id;
				// the guard at the top ensures one exists.
				IControlParam controlParam = this.getControlParams().iterator().next();
                if(StringUtils.isNotEmpty(controlParam.getBizId())){
                    this.setBillWarningStatus(IDUtils.toLong(controlParam.getBizId()), getParameter().getEntityNumber(), getParameter().getBizObj(), "0");
                }
			}
			return isPass;
		}
		// Reached only when the guard failed; no records or result are produced.
		return false;
	}

	/**
	 * 相同的BgDataKey的管控参数调整金额
	 * @param controlParamMap
	 * @param totalAdjustAmendMap
	 */
	private void handleControlParamMapBySameBgDataKey(Map<String, List<IControlParam>> controlParamMap, Map<String,BigDecimal> totalAdjustAmendMap) {
		//相同的BgDataKey的管控参数，调整后余额一致
		for (Map.Entry<String, List<IControlParam>> entry : controlParamMap.entrySet()) {
			// Gives every parameter under a key the key's total adjust amount; for example, 40 and
			// 60 both become 100. Keys with no flagged parameter are absent from the totals map
			// and keep their own values.
			String key = entry.getKey();
			List<IControlParam> controlParams = entry.getValue();
			for (IControlParam controlParam : controlParams) {
				if (totalAdjustAmendMap.containsKey(key)) {
					controlParam.setAdjustCheckAmend(totalAdjustAmendMap.get(key));
				}
			}
		}
	}

	/**
	 * 设置 本单、源单、溯源单据的bizId集合
	 * 本单及来源单据的bizId集合，顺序分别为本单，直接来源单，最远溯源单据
	 * @return
	 */
	private LinkedHashSet<String> calcControlBizIds(){
		// 所有单据(包含自己和所有上游单据)的id集合
		LinkedHashSet<String> bizIds = Sets.newLinkedHashSet(); //数据需要根据插入顺序排序，使用LinkedHashSet进行存取
		// Same ordered sources as calc uses, own bill first; write-off ids are not removed here,
		// so calc removes them afterwards.
		bizIds.add(getParameter().getBizId());
		if(getParameter().getDataManager().getSourceBizUnit() != null){
			for(HashSet<Long> sIds:getParameter().getDataManager().getSourceBizUnit().values()){
				for(Long sId:sIds){
					bizIds.add(String.valueOf(sId));
				}
			}
		}
		Map<String,Set<String>> sources = EntityUtils.getSourceIds(this.getParameter().getBizObj());
		for(Set<String> ids:sources.values()){
			for(String id:ids){
				if(StringUtils.isNotEmpty(id)){
					bizIds.add(id);
				}
			}
		}
		
		List<Map<String, Object>> objMaps = this.getParameter().getBizObjMaps();
		if(objMaps != null){
			for(Map<String, Object> entry:objMaps){
				String sourceId = (String)entry.get("sourceid");
				if(StringUtils.isNotEmpty(sourceId)){
					bizIds.add(sourceId);
				}
			}
		}
		
		// 加入上游单据id
		if(StringUtils.isNotEmpty(getParameter().getDataManager().getUpstreamId())){
			bizIds.add(getParameter().getDataManager().getUpstreamId());
		}
		return bizIds;
	}
	
	/**
	 * 获取组key
	 * 维度分组相同，且控制月份范围相同的
	 * @param controlParam
	 * @return
	 */
	private String getCtrlGroupKey(IControlParam controlParam) {
		// Builds a key from Entity, then Year and Period for models where isEBByModel is true or
		// BudgetPeriod otherwise, then each user-defined dimension the setting leaves without a
		// member number, then the group number. Each part is written as shortNumber_memberNumber
		// and parts are joined with '@'.
		if(controlParam == null)
			return null;
		
		BizModel model = controlParam.getBizModel();
		BgControlSetting setting = controlParam.getSetting();
		StringBuilder ctrlGroupKey = new StringBuilder();				
		
		ctrlGroupKey.append(SysDimensionEnum.Entity.getShortNumber()).append('_');
		ctrlGroupKey.append(controlParam.getMember(true, SysDimensionEnum.Entity.getNumber()).getNumber())
		    		.append('@');
		if(controlParam.getBizModel().isEBByModel()) {
			// 相同年
			ctrlGroupKey.append(SysDimensionEnum.Year.getShortNumber()).append('_');
			ctrlGroupKey.append(controlParam.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber()).append('@');
			//相同期间（期间）
			ctrlGroupKey.append(SysDimensionEnum.Period.getShortNumber()).append('_');
			ctrlGroupKey.append(controlParam.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber());				
		} else {
			ctrlGroupKey.append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('_');
			ctrlGroupKey.append(controlParam.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber());
		}
				
    	// Only dimensions that the setting does not pin to a member number are added, so
    	// parameters that differ only in a pinned dimension share a key.
    	for(Dimension dimension:model.getDimensions()) {
    		if(BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {//取自定义维度的
    			//相同维度成员
    			String memberNum = setting.getMemberNumber(model, controlParam.getControlScheme(), dimension);
    			if(StringUtils.isEmpty(memberNum)){
    				Member member = controlParam.getMember(true, dimension.getNumber());
    				if(member != null){
    					ctrlGroupKey.append('@').append(dimension.getShortNumber()).append('_');
        				ctrlGroupKey.append(member.getNumber());
    				}
    			}
    		}
    	}
    	ctrlGroupKey.append('@').append(setting.getGroupNo());
		return ctrlGroupKey.toString();
	}
	

	/**
	 * 设置预警结果
	 * @param fid
	 * @param formId
	 * @param bizBill
	 * @param value
	 */
	private void setBillWarningStatus(Long fid, String formId,DynamicObject bizBill,String value){
		// Finds the warning field registered for this form by asking eb_bgcontrolbizreg for a
		// WARNING-type row whose fieldtable is formId; fid is used only in the log line.
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("type", "=", BillFieldTypeEmum.WARNING.getNumber()));
		filters.add(new QFilter("fieldtable", "=", formId));
		DynamicObject regDy = QueryServiceHelper.queryOne(
				"eb_bgcontrolbizreg", "number", filters.toArray(new QFilter[]{}));

		// With no registered field or no bill object, no warning value is set.
		if(regDy == null || bizBill == null){
			return;
		}
		
		String fieldName = regDy.getString("number");
		getStats().addInfo("setBillWarningStatusFieldName : " + String.format("fieldName = %s,fid = %s,formid = %s",
			fieldName, fid, formId));
		Boolean isContainKey = bizBill.getDataEntityType().getProperties().containsKey(fieldName);
		// A value is written only when the bill type has the property and it is a BooleanProp;
		// otherwise the method only logs, so a misregistered field is never written.
		if(isContainKey){
			DynamicProperty fieldType = bizBill.getDynamicObjectType().getProperty(fieldName);
			if(fieldType instanceof BooleanProp){
				this.getParameter().getResult().getWarningResult().put(fieldName,value);
			}else{
				getStats().addInfo(ResManager.loadResFormat("setBillWarningStatusFieldValue : 非布尔类型:%1", "BalanceCheck_0",
						"epm-eb-business", fieldName));
				//不按照布尔类型进行字段赋值
			}
		}else {
			getStats().addInfo(ResManager.loadResFormat("setBillWarningStatusFieldValue : 不存在属性:%1", "BalanceCheck_1", "epm-eb-business", fieldName));
		}
	}

	public void check(){
		// Balance query only: each query parameter is calculated with null total maps, and no
		// records or result status are produced.
		Iterator<IControlParam> iter = this.getControlParams().iterator();
		while(iter.hasNext()){
			IControlParam controlParam = iter.next();
			if(!controlParam.isQueryBudget()){
				continue;
			}
			controlParam.calc(null, null);
			log.info("budget-control-log : queryBalance ControlParam.toMap:" + JSONUtils.toString(controlParam.toMap()));
		}
	}
	
	/**
	 * 预算占用
	 * @param occupations
	 */
	protected void occupation(Collection<IControlParam> occupations, Date createTime) {
		// A null list or time makes this a no-op.
		if(occupations == null || createTime == null)
			return;
		// 同控制成员的发生值合计为负时不记录占用
		BgControlRecord record = null;
		// The sum is taken per actual member key; if amounts of 50 and -80 share a key, the total
		// is -30 and neither line records occupation.
		Map<String, BigDecimal> sumApplyValues = getSumApplyValue(occupations);
		for(IControlParam occupation : occupations) {
			String ctrlKey = occupation.getMemberKey(false,occupation.getBizModel().getDimensions());
			BigDecimal applyValue = sumApplyValues.get(ctrlKey);
			// Write-offs are tested first, so their keys, which getSumApplyValue skips, are never
			// looked up; for every other parameter its key has a sum.
			if(occupation.isWriteOffs() || (applyValue.compareTo(BigDecimal.ZERO) >= 0)) {
				record = createBgControlRecord(occupation, createTime);
				if(record != null) {
					record.setMember(ChangeTypeServiceHelper.loadChangeType(
							ChangeTypeServiceHelper.getOccupation(record.getBizModel(), changeTypes)));
					getBgControlRecords().add(record);
				}
			}
		}
	}
	
	/**
	 * 获取发生值合计，方便判断正负
	 * @param controlParams
	 * @return
	 */
	protected Map<String, BigDecimal> getSumApplyValue(Collection<IControlParam> controlParams) {
		// Write-off parameters are left out, so a reversal cannot turn a key's total negative or
		// positive.
		Map<String, BigDecimal> applyValues = Maps.newHashMapWithExpectedSize(controlParams.size());
		for(IControlParam controlParam : controlParams) {
			if(controlParam.isWriteOffs()) {// 忽略发生冲销的
				continue;
			}
			String actualKey = controlParam.getMemberKey(false, controlParam.getBizModel().getDimensions());
			BigDecimal sumValue = applyValues.computeIfAbsent(actualKey, f->BigDecimal.ZERO);
			sumValue = sumValue.add(controlParam.getAmount());
			applyValues.put(actualKey, sumValue);
		}
		return applyValues;
	}
	
	// 根据控制参数创建占用/执行记录
	protected BgControlRecord createBgControlRecord(IControlParam controlParam, Date createTime) {
		// Returns null only for a null parameter; callers that may pass null check the result.
		if(controlParam == null) {
			return null;
		}
		BgControlRecord record = BgControlRecord.createFromControlParam(controlParam
				, this.getParameter().getEntityNumber()
				, controlParam.getBizModel().getDimensions()
				, createTime
				, this.getParameter().getOperation());
		return record;
	}

	/**
	 * 	执行（请求）
	 * @param executes
	 */
	protected void request(Collection<IControlParam> executes, Date createTime) {
		// Unlike occupation, no netting is done: every execute parameter gets its own Executed
		// record, whatever its sign.
		if(executes == null || createTime == null)
			return;
		for(IControlParam execute : executes) {
			BgControlRecord record = createBgControlRecord(execute, createTime);
			if(record != null) {
				Map<String, Object> changeType = 
						ChangeTypeServiceHelper.getExecuted(execute.getBizModel(), changeTypes);
				record.setMember(ChangeTypeServiceHelper.loadChangeType(changeType));
				getBgControlRecords().add(record);
			}
			
		}
	}
	
	/**
	 * 在占用/执行的基础上进行请求（执行/冲销）处理
	 * @param controlParams 当前单据的控制参数
	 * @param bizIds 本单及来源单据的bizId集合
	 * @param records 来源单据的占用/执行记录
	 * @param createTime 创建日期
	 * @param isRequest 是否执行
	 */
	protected void occupationRequest(Collection<IControlParam> controlParams, Collection<String> bizIds, Collection<BgControlRecord> records, Date createTime, boolean isRequest) {
		// Core deduction pass: each parameter records its own amount, then consumes positive
		// occupation already held by the bills in bizIds, in the order given, over its control
		// periods. The remainder becomes the parameter's amend.
		if(controlParams == null || controlParams.isEmpty())
			return;
		if(createTime == null) {
			createTime = new Date();
		}
		
		// With no earlier records there is nothing to deduct from, so the simple paths run; these
		// do not set amend.
		if(records == null || records.isEmpty()) {//没有已有记录，直接生成本单记录
			if(isRequest){
				this.request(controlParams, createTime);
			}else {//都是占用逻辑
				this.occupation(controlParams,createTime);
			}
			return;
		}
		getStats().addInfo("start-occupationRequest-records-size = " + records.size());
		log.info("start-occupationRequest-records = " + JSON.toJSONString(records));
		// Checked before any new record is made; it decides whether the execute pass must offset
		// the bill's old occupation.
		boolean hasCurr = hasCurrOccupation(records);
		
		// 本次新增的抵扣记录
		Map<String, BgControlRecord> addNewOccupationRecordMap = Maps.newHashMapWithExpectedSize(controlParams.size());

		// The period dimension is taken from the first parameter's model. Sorting by period number
		// runs earlier periods first, and a parameter with no period member sorts as "", ahead of
		// the rest.
		String periodNumberKey = controlParams.iterator().next().getBizModel().isEBByModel()?SysDimensionEnum.Period.getNumber():SysDimensionEnum.BudgetPeriod.getNumber();
		List<IControlParam> sortParams = controlParams.stream().sorted(Comparator.comparing(x->x.getMember(false,periodNumberKey)!=null?x.getMember(false,periodNumberKey).getNumber() : "")).collect(Collectors.toList());
		BigDecimal requestValue = null;// 请求数
		BigDecimal occValue = null;//占用值
		BigDecimal deductValue = null;//抵扣值    --抵扣值就是作用于上游单据某张单据在某个控制月的占用值的部分
		String memberKey = null;
		// 单据相关的记录
		Map<String, Member> periodMemberMap = getPeriodMemberMap(records);
		// 以参数和bizID维度汇总已占用的
		Map<String,Map<String,Map<String,BigDecimal>>> periodMap = null;
		for(int i=0;i<sortParams.size();i++){
		    final IControlParam controlParam = sortParams.get(i);
		    if(controlParam.getBizModel() == null){
		    	continue;
			}
		    //占用时跳过发生冲销的参数
		    if((!isRequest) && controlParam.isWriteOffs()){
		    	continue;
			}
		    memberKey = controlParam.getMemberKey(false,false,controlParam.getBizModel().getDimensions());
			// 占用时金额为0的参数不产生记录
			if(isRequest
				|| controlParam.getAmount().compareTo(BigDecimal.ZERO)!=0){
				BgControlRecord record = createBgControlRecord(controlParam, createTime);
			    if(isRequest){// 归真
					record.setMember(
							ChangeTypeServiceHelper.loadChangeType(
									ChangeTypeServiceHelper.getExecuted(controlParam.getBizModel(), changeTypes)));
				}else{
					record.setMember(
							ChangeTypeServiceHelper.loadChangeType(
									ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
				}
				getBgControlRecords().add(record);
			}
		    // A write-off reaching here in execute mode keeps its own record but deducts nothing,
		    // and its amend is left as it was.
		    if(controlParam.isWriteOffs()){
		    	// 冲销参数无需抵扣上游占用
		    	continue;
			}
			// Only the first call passes the loaded records; later calls pass only the deductions
			// created since the previous call, and the map is cleared straight after. This keeps
			// earlier parameters' deductions in the totals that later parameters read.
			if(periodMap == null){// 第一次取一次
				periodMap = BgControlUtils.getRecordPeriod(records, addNewOccupationRecordMap, false, bizIds, getParameter().getBizId(), periodMap);
			}else{
				periodMap = BgControlUtils.getRecordPeriod(null, addNewOccupationRecordMap, false, bizIds, getParameter().getBizId(), periodMap);
			}
			//更新一次就清空一次
			addNewOccupationRecordMap.clear();
			List<String> ctrlPeriodRange = calcPeriodRange(controlParam);
			// The parameter's amount is consumed bill by bill and period by period. A zero or
			// negative amount skips the loops entirely and becomes the amend unchanged.
			requestValue = controlParam.getAmount();
			for(String bizId: bizIds){
				if(BigDecimal.ZERO.compareTo(requestValue)>=0){
					// 有一就够了，不需要按每张单据平分。
					break;
				}
				// 取每张单据的每个id的累计占用值
				for(String period: ctrlPeriodRange){
					if(BigDecimal.ZERO.compareTo(requestValue)>=0){
						// 有一就够了，不需要按每张单据平分。
						break;
					}
					occValue = calcOccValue(controlParam,bizId,period,periodMap);
					// A zero or negative occupation total for one bill and period is skipped
					// rather than added, so it cannot raise the amount still to cover.
					if(BigDecimal.ZERO.compareTo(occValue)>=0){
						// 个别为负，跳过
						continue;
					}
					// For example, with an amount of 100, bill A's 60 in period M01 is taken whole
					// and 40 remains; bill B's 70 then covers 40, leaving 0, and the loops stop.
					// The result is two records, -60 referencing A and -40 referencing B.
					deductValue = occValue.min(requestValue);
					getStats().addInfo("has occupation period = " + period + " bizid = " + bizId + " value = " + deductValue);
					String occKey = memberKey+"!"+bizId+"!"+period;
					if(addNewOccupationRecordMap.containsKey(occKey)){
						addNewOccupationRecordMap.get(occKey).setAmount(addNewOccupationRecordMap.get(occKey).getAmount().subtract(deductValue));// 多张单据，同一个参数，分多份占用，需要汇总
					}
					else {
						// 1.变动类型-占用
						// 2.发生额-负的抵扣值
						// 3.来源单记录-上游单据
						// 4.发生期间-找到相同期间成员时设置
						BgControlRecord record = createBgControlRecord(controlParam, createTime);
						record.setAmount(deductValue.negate());
						record.setMember(
								ChangeTypeServiceHelper.loadChangeType(
										ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
						record.setRefBizId(bizId);
						// The occupied period is copied from a loaded record with the same model
						// id and period number; if none matches, the record gets no occupied
						// period and the miss is logged.
						String periodKey = record.getBizModel().getId()+"!"+period;
						if(periodMemberMap.containsKey(periodKey)){
							record.setOccPeriod(periodMemberMap.get(periodKey));
						}else {
							getStats().addInfo("no found period = " + periodKey);
						}
						getBgControlRecords().add(record);
						addNewOccupationRecordMap.put(occKey,record);
					}
					requestValue = requestValue.subtract(deductValue);
				}
			}

			//給每個参数设置一个控制余额
			controlParam.setAmend(requestValue);
		}
		// 【占用】时为发生冲销的参数生成记录
		if(!isRequest){
			for(IControlParam controlParam : controlParams) {
				if(controlParam.isWriteOffs()
						&& controlParam.getAmount().compareTo(BigDecimal.ZERO) != 0) {
					BgControlRecord record = createBgControlRecord(controlParam, createTime);
					if(record != null) {
						record.setMember(ChangeTypeServiceHelper.loadChangeType(
								ChangeTypeServiceHelper.getOccupation(controlParam.getBizModel(), changeTypes)));
						getBgControlRecords().add(record);
					}
				}
			}
		}else{ // 【执行】的抵扣明细和发生明细已在上面生成了

		    // In execute mode, each own-bill Occupation record without a reference that has no new
		    // record on the same key is reversed. The copy has a new global id, the negated amount
		    // and the bill as its reference; for example, an old occupation of 200 gives -200.
		    if(hasCurr){
		    	// 本单已有的占用记录在本次未产生同维度记录时，生成对冲记录
				for(BgControlRecord sourceRecord : records){
					if(getParameter().getBizId().equals(sourceRecord.getBizId())// 当前单
							&& StringUtils.isEmpty(sourceRecord.getRefBizId())
							&& "Occupation".equals(sourceRecord.getMemberNumber(SysDimensionEnum.ChangeType.getNumber())) // 本单的占用记录
					){
						String rk = sourceRecord.getMemberKey(true);
						if(getBgControlRecords().stream().noneMatch(crd -> rk.equals(crd.getMemberKey(true)))){
							// 不一致
							BgControlRecord tmpRecord = BgControlRecord.createFromControlParam(sourceRecord, createTime, this.getParameter().getOperation());
							tmpRecord.setId(DBServiceHelper.genGlobalLongId());
							tmpRecord.setAmount(sourceRecord.getAmount().negate());
							tmpRecord.setRefBizId(getParameter().getBizId());
							getBgControlRecords().add(tmpRecord);
						}
					}
				}
			}
		}
	}

	/**
	 * 获取 模型id!期间编码 -> 期间成员
	 * @param records
	 * @return
	 */
	private Map<String, Member> getPeriodMemberMap(Collection<BgControlRecord> records) {
		// Keyed modelId!periodNumber; when several records share a key, the last one read wins,
		// which is harmless because their members share that number.
		Map<String, Member> periodMemberMap = new HashMap<>(records.size());
		if(records != null){
			for(BgControlRecord record:records){
				String periodNumberKey = record.getBizModel().isEBByModel()?SysDimensionEnum.Period.getNumber():SysDimensionEnum.BudgetPeriod.getNumber();
				Member member = record.getMember(periodNumberKey);
				if(member != null){
					periodMemberMap.put(record.getBizModel().getId() +"!"+ member.getNumber(), member);
				}
			}
		}
		return periodMemberMap;
	}

	/**
	 * 按相同周期汇总占用值
	 * @param param
	 * @param bizId
	 * @param period
	 * @param periodMap
	 * @return
	 */
	private BigDecimal calcOccValue(IControlParam param, String bizId,String period,Map<String,Map<String,Map<String,BigDecimal>>> periodMap){
		// Returns zero when the bill, the period or the member key has no entry, so the caller
		// treats a missing value as nothing to deduct.
		BigDecimal occValue = BigDecimal.ZERO;
		if(param == null||periodMap==null||periodMap.get(bizId)==null||period==null){
			return occValue;
		}
		// bizId(单据id) -> 维度成员 -> 周期 -> 发生值
		Map<String,Map<String,BigDecimal>> memberValueMap = periodMap.get(bizId);
		String memberKey = param.getMemberKey(false,true,param.getBizModel().getDimensions());
		String exeKey = SysDimensionEnum.ChangeType.getNumber()+"_"+"Execute";
		String occKey = SysDimensionEnum.ChangeType.getNumber()+"_"+"Occupation";
		// An execute parameter's key names the Execute change type; swapping in Occupation makes
		// it look up the occupation totals it should consume.
		memberKey = memberKey.replaceAll(exeKey,occKey);
		if(memberKey==null||memberValueMap.get(memberKey)==null){
			return occValue;
		}
		Map<String,BigDecimal> periodValues = memberValueMap.get(memberKey);
		if(periodValues.get(period)!=null){
			occValue = occValue.add(periodValues.get(period));
		}
		return occValue;
	}

	/**
	 * 当前期间在前，其余控制期间按编码排序
	 * @param controlParam
	 * @return
	 */
	private List<String> calcPeriodRange(IControlParam controlParam){
		// Takes the second element of each bgPeriod entry as a period number and removes
		// duplicates. It sorts them and puts the current period first; for example, M03, M01, M02
		// with current M02 gives [M02, M01, M03].
		Set<String> periodRange = new HashSet<>();
		if(controlParam == null){
			return new ArrayList<>();
		}
		if(controlParam.getBgPeriod()!=null) {
			for(List<String> periods : controlParam.getBgPeriod()) {
				periodRange.add(periods.get(1));
			}
		}
		String currperiod = controlParam.getPeriod(false)!=null?controlParam.getPeriod(false).getNumber():null;
		if(currperiod != null){
			periodRange.remove(currperiod);
		}
		List<String> sortPeriodRange = new ArrayList<>(periodRange);
		Collections.sort(sortPeriodRange);
		// The current period is inserted even when it is null; calcOccValue returns zero for a
		// null period, so that slot deducts nothing.
		sortPeriodRange.add(0,currperiod);
		return sortPeriodRange;
	}
	
	/**
	 * 是否拥有上游记录
	 * @param records
	 * @return
	 */
	protected boolean hasUpstreamRecord(Collection<BgControlRecord> records) {
		// True when any record references a bill other than the one being checked.
		if(records != null &&!records.isEmpty()){
			for(BgControlRecord record : records) {
				// 其他上游记录
				if(StringUtils.isNotEmpty(record.getRefBizId()) 
						&& !record.getRefBizId().equals(this.getParameter().getBizId())) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	protected boolean hasCurrOccupation(Collection<BgControlRecord> records) {
		// True when any loaded record belongs to this bill and has the Occupation change type;
		// occupationRequest uses this to decide whether to reverse stale occupation.
		if(records != null &&!records.isEmpty()){
			for(BgControlRecord record : records) {
				// 本单的占用记录
				if(this.getParameter().getBizId().equals(record.getBizId())
						&& "Occupation".equals(record.getMemberNumber(SysDimensionEnum.ChangeType.getNumber()))) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
}
