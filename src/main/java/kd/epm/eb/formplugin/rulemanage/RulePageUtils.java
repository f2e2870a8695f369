/*
 * Checks whether a dimension number is the system account dimension's number; null yields false.
 */
package kd.epm.eb.formplugin.rulemanage;

import kd.epm.eb.common.enums.SysDimensionEnum;

public class RulePageUtils {
	
	
	public static boolean isAccountDim(String dimNum) {
		return SysDimensionEnum.Account.getNumber().equals(dimNum);
	}
	

}
