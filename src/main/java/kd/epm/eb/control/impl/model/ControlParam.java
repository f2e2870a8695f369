/*
 * Holds one budget-control check as a property map on top of BudgetBalance and works out whether a
 * requested amount fits the remaining budget. calc first decides between a single pass with a null
 * period and one pass per later period. For accumulated control it gathers every period key beyond
 * the current one from the amend maps, occupation, actual and extra data, then runs the per-period
 * calc on each. Across those passes it keeps the lowest balance and raises the beyond flags if a
 * period fails. The member keys used to look up merged and group amends are built lazily and
 * cached until a member changes.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.eums.ControlTypeEnum;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.utils.BalanceCheckUtils;
import kd.epm.eb.control.utils.BgControlUtils;

public class ControlParam extends BudgetBalance implements IControlParam {
	private static final Log log = LogFactory.getLog(ControlParam.class);
	private static final long serialVersionUID = 6188191896411022470L;

	/**
	 * Changing a dimension member changes the budget and actual keys, so the three cached keys are
	 * dropped and rebuilt on their next use.
	 */
	@Override
	protected void setMember(String dimNum, Member member) {
		super.setMember(dimNum, member);
		budgetKeyTrue = null;
		budgetKeyFalse = null;
		actualKey = null;
	}

	@Override
	public void setPropValueMap(Map<String, Object> propValueMap) {
		set("propValueMap", propValueMap);
	}

	@Override
	public Map<String, Object> getPropValueMap() {
		return (Map<String, Object>) get("propValueMap");
	}

	@Override
	public void setApplyField(String applyField) {
		set("applyField", applyField);
	}

	@Override
	public String getApplyField() {
		return getString("applyField");
	}

	@Override
	public void setControlType(ControlTypeEnum controlType) {
		set("controlType", controlType.getNumber());
	}

	/**
	 * The type is stored as the enum's number string and mapped back to the enum on read.
	 */
	@Override
	public ControlTypeEnum getControlType() {
		return ControlTypeEnum.valueOfNumber(this.getString("controlType"));
	}

	@Override
	public void setAmend(BigDecimal amend) {
		set("amend", amend);
	}

	@Override
	public BigDecimal getAmend() {
		return getBigDecimal("amend");
	}

	/**
	 * isFirstPeriod is true only during the first per-period pass, so that pass overwrites balance
	 * and flags instead of merging with stale values; the finally block clears it even if a pass
	 * throws. When control is not accumulated, one pass with a null period covers the current
	 * period.
	 */
	@Override
	public void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends) { // 进行计算
		isFirstPeriod = true;
		String budOccPeriod = null;
		try {
			if (!isAddup()) {
				calc(mergeAmends, groupAmends, null);
			} else {
				// Periods must be collected before the loop, because the loop walks
				// getHasActualPeriods, which these calls fill with keys beyond the current period.
				calcHasPeriods(BalanceCheckUtils.calcHasPeriodAmends(this, mergeAmends)); // 提交周期
				calcHasPeriods(BalanceCheckUtils.calcHasPeriodAmendsGroup(this, groupAmends));
				calcHasPeriods(); // 预占期间
				for (String period : getHasActualPeriods()) {
					calc(mergeAmends, groupAmends, period);
					isFirstPeriod = false;
				}
			}
		} finally {
			isFirstPeriod = false;
		}
		// The occupation period key is year_period when isEBByModel is true, otherwise just the
		// budget period number.
		if (getBizModel().isEBByModel()) {
			budOccPeriod = this.getYear(true).getNumber() + "_" + this.getPeriod(true).getNumber();
		} else {
			budOccPeriod = this.getPeriod(true).getNumber();
		}
		log.info(
				"budget-control-log :  calc end getBalance() = " + this.getBalance() + " getMemberKeyByBudget() = "
						+ this.getMemberKeyByBudget() + " budOccPeriod = " + budOccPeriod);
		// 查询预占预算与预算占用分开
		if (this.getQueryBalanceAndBudOccFlag() && !this.isAddup()) {
			// Only in the single-pass case is the queried pre-occupation of the current period
			// taken out of the final balance here; a null value counts as zero.
			BigDecimal adjustCheckBudgetOccupation = getAdjustCheckBudgetOccupation(budOccPeriod);
			if (adjustCheckBudgetOccupation == null)
				adjustCheckBudgetOccupation = BigDecimal.ZERO;
			setBalance(getBalance().add(adjustCheckBudgetOccupation.negate()));
			log.info("budget-control-log :  QueryBalanceAndBudOcc end getBalance() = " + this.getBalance()
					+ " adjustCheckBudgetOccupation = " + adjustCheckBudgetOccupation + this.getMemberKeyByBudget()
					+ " budOccPeriod = " + budOccPeriod);
		}
	}

	/**
	 * Scans budget occupation, each actual-value period map and both extra data maps, so a later
	 * period with any recorded figure gets checked.
	 */
	@SuppressWarnings("unchecked")
	private void calcHasPeriods() {

		this.calcHasPeriods(this.getBudgetOccupationValues());

		Map<String, Map<String, BigDecimal>> actualValues = this.getActualValues();
		for (String period : actualValues.keySet()) {
			this.calcHasPeriods(actualValues.get(period));
		}
		this.calcHasPeriodsExt(this.getExtBgOcData());
		this.calcHasPeriodsExt(this.getExtAcData());
	}

	@SuppressWarnings("unchecked")
	private void calcHasPeriodsExt(Map<String, BgData> extBgOcData) {
		if (extBgOcData == null || extBgOcData.isEmpty())
			return;
		String periodmember = getFullPeriodNumber(false);
		String period = null;
		for (BgData data : extBgOcData.values()) {
			if (data.isIgnore())
				continue;
			period = data.getPeriodKey(getBizModel().isEBByModel());
			if (periodmember.compareTo(period) < 0) {
				this.getHasActualPeriods().add(period);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void calcHasPeriods(Map<String, BigDecimal> budOccs) {

		String periodmember = getFullPeriodNumber(false);
		String period = null;
		if (budOccs != null && periodmember != null) {
			for (Iterator iterator = budOccs.keySet().iterator(); iterator.hasNext();) {
				period = (String) iterator.next();
				if (periodmember.compareTo(period) < 0) { // 只添加超过当前期间的已有数据
					this.getHasActualPeriods().add(period);
				}
			}
		}
	}

	/**
	 * Set only by calc(mergeAmends, groupAmends), so the per-period pass and callers can tell the
	 * first pass from later ones.
	 */
	private boolean isFirstPeriod = false;

	/**
	 * 是否第一个期间
	 */
	public boolean isFirstPeriod() {
		return isFirstPeriod;
	}

	/**
	 * 进行计算
	 */
	public void calc(Map<String, BigDecimal> mergeAmends, Map<String, BigDecimal> groupAmends, String period) {
		BigDecimal budget = getBudget(period); // 预算数
		BigDecimal budgetOccupation = getBudgetOccupation(period); // 预算已占用
		BigDecimal actual = getActual(period); // 实际执行
		if (budget == null) {
			budget = BigDecimal.ZERO;
		}
		if (budgetOccupation == null) {
			budgetOccupation = BigDecimal.ZERO;
		}
		if (actual == null) {
			actual = BigDecimal.ZERO;
		}
		if (getAmend() == null) {
			setAmend(BigDecimal.ZERO);
		}
		if (getAdjustCheckAmend() == null) {
			setAdjustCheckAmend(BigDecimal.ZERO);
		}
		// 在计算时需要剔除查询预占预算
		if (this.getQueryBalanceAndBudOccFlag() && period != null) {
			// With the query flag set, the queried pre-occupation is removed from occupation in
			// each period pass; without a period, this is done once at the end of
			// calc(mergeAmends, groupAmends) instead.
			BigDecimal adjustCheckBudgetOccupation = getAdjustCheckBudgetOccupation(period);
			if (adjustCheckBudgetOccupation == null)
				adjustCheckBudgetOccupation = BigDecimal.ZERO;
			budgetOccupation = budgetOccupation.subtract(adjustCheckBudgetOccupation);
		}
		// _amend is chosen by priority, and each later source overrides the earlier one: the
		// adjust-check amend or the plain amend, then the merged amend for the exact budget key,
		// then the merged amend for the same key with the checked period, then the group amend.
		BigDecimal _amend;
		if (getAdjustCheckFlag()) {
			_amend = getAdjustCheckAmend();
		} else {
			_amend = getAmend();
		}
		String dataKey = getMemberKeyByBudget();
		if (mergeAmends != null && mergeAmends.containsKey(dataKey)) {
			_amend = mergeAmends.get(dataKey);
		}

		String periodDimNumber = null;
		if (getBizModel().isEBByModel()) {
			periodDimNumber = SysDimensionEnum.Period.getNumber() + "_";
		} else {
			periodDimNumber = SysDimensionEnum.BudgetPeriod.getNumber() + "_";
		}

		// The current period segment in the key is replaced by the checked period so that amounts
		// merged for a later period are found; this step is skipped during adjust checks.
		if (!getAdjustCheckFlag() && getPeriod(true) != null) {
			String _dataKey = dataKey.replaceFirst(periodDimNumber + getPeriod(true).getNumber(),
					periodDimNumber + period);
			if (mergeAmends != null && mergeAmends.containsKey(_dataKey)) {
				_amend = mergeAmends.get(_dataKey);
			}
		}

		// getGroupKey dereferences the setting, so the group key is built only when a setting
		// exists.
		String groupNoKey = this.getSetting() == null ? null : getGroupKey();
		if (groupNoKey != null && groupAmends != null && groupAmends.containsKey(groupNoKey)) {
			_amend = groupAmends.get(groupNoKey);
		}
		// Adjust-check amends are stored as negative reductions, so negating them makes _amend the
		// positive reduction used below.
		if (getAdjustCheckFlag()) {
			_amend = _amend.negate();
		}

		BigDecimal balance = budget.subtract(actual).subtract(budgetOccupation.negate());
		// 取最新的期间余额
		if (isFirstPeriod || (getBalance().compareTo(balance)) > 0) {
			setBalance(balance);
			setBeyondBalanceValue(_amend.subtract(getBalance()));
		}
		// 第二步判断事前控制
		// 超过预算：某个期间_amend>0，且_amend>预算余量
		if (isFirstPeriod) {
			setBeyondBudget(true);
		}
		if (_amend.compareTo(BigDecimal.ZERO) > 0 && _amend.compareTo(balance) > 0) {
			log.info("budget-control-log :  setBeyondBudget _amend = " + _amend + " getBalance() = " + getBalance()
					+ " balance = " + balance + " period = " + period);
			setBeyondBudget(true);
		} else if (isFirstPeriod) {
			setBeyondBudget(false);
		}

		// The warning is reset on the first pass and raised when the setting enables it and the
		// amend exceeds the lowest balance kept so far.
		if (this.isFirstPeriod() == true) {
			setBeyondWarning(false); // 默认不超阀值
		}

		if ((this.getSetting() != null) && getSetting().isBeyond()
				&& _amend.compareTo(getBalance()) > 0) {
			setBeyondWarning(true);
		}

		// In an adjust check, a non-negative adjust amount never exceeds and returns early;
		// otherwise the budget after the reduction and its balance are computed.
		if (getAdjustCheckFlag()) {
			if (this.getAdjustCheckNoDefaultSetting()) {
				setAdjustCheckBeyond(false);
			} else {
				if (this.getAdjustCheckAmount()
						.compareTo(BigDecimal.ZERO) >= 0) {
					setAdjustCheckBeyond(false);
					return;
				} else {
					// The whole budget minus the reduction is recorded only in the pass whose
					// period equals the parameter's own period, or in the single pass.
					BigDecimal allBudget = (this.getBudget() == null ? BigDecimal.ZERO : this.getBudget());
					if (period != null) {
						String controlParPeriodNumber;
						if (this.getBizModel().isEBByModel()) {
							controlParPeriodNumber = this.getYear(true).getNumber() + "_"
									+ this.getPeriod(true).getNumber();
						} else {
							controlParPeriodNumber = this.getPeriod(true).getNumber();
						}
						if (period.equals(controlParPeriodNumber)) {
							setAdjustCheckBudget(allBudget.subtract(_amend));
						}
					} else {
						setAdjustCheckBudget(allBudget.subtract(_amend));
					}

					log.info(
							"budget-control-log :  setAdjustCheckBudget _amend = " + _amend + " getBudget() = "
									+ allBudget + " getBudget(period) = " + getBudget(period)
									+ " getAdjustCheckBudget() = " + getAdjustCheckBudget() + " period = " + period);
					// 在计算时需要剔除查询预占预算
					BigDecimal adjustCheckBudgetOccupation = getAdjustCheckBudgetOccupation(period);
					if (adjustCheckBudgetOccupation == null)
						adjustCheckBudgetOccupation = BigDecimal.ZERO;
					// The balance after reduction is budget - reduction - actual + occupation -
					// queried pre-occupation. For example, budget 100, reduction 30, actual 40,
					// occupation -20 and pre-occupation 0 give 10, which is not beyond.
					BigDecimal adjustCheckBudget = budget.subtract(_amend);
					BigDecimal adjustCheckBalance = adjustCheckBudget.subtract(actual)
							.subtract(budgetOccupation.negate()).add(adjustCheckBudgetOccupation.negate()); // adjustCheckAmend是负数
					log.info(
							"budget-control-log :  adjustCheckBalanceCalc _amend = " + _amend + " budget = " + budget
									+ " adjustCheckBudget = " + adjustCheckBudget + " actual = " + actual
									+ " budgetOccupation = " + budgetOccupation.negate()
									+ " adjustCheckBudgetOccupation = " + adjustCheckBudgetOccupation.negate()
									+ " adjustCheckBalance = " + adjustCheckBalance + " period = " + period + " dataKey "
									+ dataKey);

					// Same lowest-value rule as the main balance: the first pass sets it and later
					// passes only lower it.
					if (this.isFirstPeriod || (this.getAdjustCheckBalance().compareTo(adjustCheckBalance)) > 0) {
						setAdjustCheckBalance(adjustCheckBalance);
					}
					// Beyond starts true on the first pass and is cleared only if that pass is
					// non-negative; any negative period sets it true.
					if (this.isFirstPeriod) {
						setAdjustCheckBeyond(true);
					}
					// adjustCheckAmend 用于存储负数， 是调减的 数值， 而不是明细的金额
					if (adjustCheckBalance.compareTo(BigDecimal.ZERO) >= 0) {
						// adjustCheckBalance 大于 或 等于 0， 就是不超预算；
						// 到目前为止的 所有期间 都是 大于 0 的，未超预算
						if (isFirstPeriod) {
							setAdjustCheckBeyond(false);
						}
					} else {
						log.info("budget-control-log :  setAdjustCheckBeyond _amend = " + _amend
								+ " getAdjustCheckBalance() = " + getAdjustCheckBalance() + " adjustCheckBalance = "
								+ adjustCheckBalance + " period = " + period);
						setAdjustCheckBeyond(true);
					}
				}
			}
		}
	}

	/**
	 * 设置是否预算余额是否足够
	 */
	@Override
	public void setBeyondBudget(boolean isBeyondBudget) {
		set("isBeyondBudget", isBeyondBudget);
	}

	/**
	 * 获取预算余额是否足够
	 */
	@Override
	public boolean isBeyondBudget() {
		return getBoolean("isBeyondBudget");
	}

	/**
	 * 设置自由类别
	 */
	@Override
	public void setFreeType(boolean isFreeType) {
		set("isFreeType", isFreeType);
	}

	/**
	 * 是否自由类别
	 */
	@Override
	public boolean isFreeType() {
		return getBoolean("isFreeType");
	}

	/**
	 * 设置预警
	 */
	@Override
	public void setBeyondWarning(boolean isBeyondWarning) {
		set("isBeyondWarning", isBeyondWarning);
	}

	/**
	 * 是否预警，只判断这个阀值
	 */
	@Override
	public boolean isBeyondWarning() {
		return getBoolean("isBeyondWarning");
	}

	/**
	 * Kept as a plain field rather than in the property map, unlike the other flags.
	 */
	private boolean isWriteOffs = false;

	@Override
	public void setWriteOffs(boolean isWriteOffs) {
		this.isWriteOffs = isWriteOffs;
	}

	@Override
	public boolean isWriteOffs() {
		return this.isWriteOffs;
	}
	
	/**
	 * Cached keys for the two forecast-ignoring modes; setMember clears them.
	 */
	private String budgetKeyTrue = null;
	private String budgetKeyFalse = null;

	/**
	 * The no-argument overload shares budgetKeyFalse, so both return the same cached key when
	 * ignForcast is false.
	 */
	@Override
	public String getMemberKeyByBudget(boolean ignForcast) {
		if (ignForcast) {
			if (budgetKeyTrue == null) {
				budgetKeyTrue = BgControlUtils.getMemberKey(this, true, ignForcast, false, this.getBizModel().getDimensions());
			}
			return budgetKeyTrue;
		}
		if (budgetKeyFalse == null) {
			budgetKeyFalse = BgControlUtils.getMemberKey(this, true, ignForcast, false, this.getBizModel().getDimensions());
		}
		return budgetKeyFalse;
	}

	@Override
	public String getMemberKeyByBudget() {
		if (budgetKeyFalse == null) {
			budgetKeyFalse = BgControlUtils.getMemberKey(this, true, false, false, this.getBizModel().getDimensions());
		}
		return budgetKeyFalse;
	}

	private Set<String> parentMemberkeyByBudget = null;

	/**
	 * Computed once from the first members map passed in, and later calls return the cached set
	 * whatever members is given. The parameter's own budget key is removed, so only parent keys
	 * remain.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Set<String> getParentMemberkeyByBudget(Map<Long, Set<String>> members){
		if (parentMemberkeyByBudget == null){
			parentMemberkeyByBudget = BgControlUtils.getParentMemberKey(this, true, false, false, this.getBizModel().getDimensions(), members);
			parentMemberkeyByBudget.remove(this.getMemberKeyByBudget());
		}
		return parentMemberkeyByBudget;
	}

	private String actualKey = null;

	/**
	 * Built from the actual-side key, with every ChangeType Execute segment rewritten to
	 * Occupation.
	 */
	@Override
	public String getMemberKeyByActual() {
		if (actualKey == null) {
			String exeKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Execute").toString();
			String occKey = new StringBuilder().append(SysDimensionEnum.ChangeType.getNumber()).append("_").append("Occupation").toString();
			actualKey = BgControlUtils.getMemberKey(this, false, false, true, this.getBizModel().getDimensions());
			actualKey = actualKey.replaceAll(exeKey, occKey);
		}
		return actualKey;
	}

	@Override
	public String getGroupKey() {
		return this.getGroupKey(this.getSetting());
	}

	/**
	 * The key joins, with @ and with each dimension's short number before _, the entity, then year
	 * and period or the budget period, then the members of user-defined dimensions the setting
	 * leaves empty, then the setting's group number. Dimensions the setting fixes are left out, so
	 * parameters that differ only in those dimensions share a group and its amend.
	 */
	@Override
	public String getGroupKey(BgControlSetting setting) {
		BizModel model = this.getBizModel();
		StringBuilder ctrlGroupKey = new StringBuilder();
		ctrlGroupKey.append(SysDimensionEnum.Entity.getShortNumber()).append('_');
		ctrlGroupKey.append(this.getMember(true, SysDimensionEnum.Entity.getNumber()).getNumber()).append('@');
		if (model.isEBByModel()) {
			ctrlGroupKey.append(SysDimensionEnum.Year.getShortNumber()).append('_');
			ctrlGroupKey.append(this.getMember(true, SysDimensionEnum.Year.getNumber()).getNumber()).append('@');
			ctrlGroupKey.append(SysDimensionEnum.Period.getShortNumber()).append('_');
			ctrlGroupKey.append(this.getMember(true, SysDimensionEnum.Period.getNumber()).getNumber());
		} else {
			ctrlGroupKey.append(SysDimensionEnum.BudgetPeriod.getShortNumber()).append('_');
			ctrlGroupKey.append(this.getMember(true, SysDimensionEnum.BudgetPeriod.getNumber()).getNumber());
		}
		for (Dimension dimension : model.getDimensions()) {
			// 添加归组
			if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
				String memberNum = setting.getMemberNumber(model, this.getControlScheme(), dimension);
				if (StringUtils.isEmpty(memberNum)) {
					Member member = this.getMember(true, dimension.getNumber());
					if (member != null) {
						ctrlGroupKey.append('@').append(dimension.getShortNumber()).append('_').append(member.getNumber());
					}
				}
			}
		}
		ctrlGroupKey.append('@').append(setting.getGroupNo());
		return ctrlGroupKey.toString();
	}

	@Override
	public void setAdjustCheckAmend(BigDecimal adjustCheckAmend) {
		set("adjustCheckAmend", adjustCheckAmend);
	}

	/**
	 * Never returns null; a missing value reads as zero.
	 */
	@Override
	public BigDecimal getAdjustCheckAmend() {
		//用于存储负数， 是调减的 数值
		return (getBigDecimal("adjustCheckAmend") == null ? BigDecimal.ZERO : getBigDecimal("adjustCheckAmend"));
	}

	@Override
	public void setBeyondBalanceValue(BigDecimal balanceValue) {
		set("beyondBalanceValue", balanceValue);
	}

	/**
	 * Never returns null; a missing value reads as zero.
	 */
	@Override
	public BigDecimal getBeyondBalanceValue() {
		return (getBigDecimal("beyondBalanceValue") == null ? BigDecimal.ZERO
				: getBigDecimal("beyondBalanceValue"));
	}
}
