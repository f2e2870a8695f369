package kd.epm.eb.olap.impl.ext.expr.face;

import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * A formula column of an analysis report, computed from the cube cells around a row's cell.
 */
public interface IAnalyseExpr {

	/**
	 * The formula's value for the row's cell.
	 *
	 * @param key        the row's cell
	 * @param dataMap    the cells read
	 * @param dimIndexMap each dimension's position in a key
	 */
	Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap);
}
