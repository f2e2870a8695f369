package kd.epm.eb.olap.impl.ext.expr.impl;

import java.util.Map;

import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.ext.expr.face.IAnalyseExpr;

/**
 * A formula that reads no cube cell; the caller computes it from the row's other columns.
 */
public class EmptyExpr implements IAnalyseExpr {

	@Override
	public Object calc(MembersKey key, Map<MembersKey, IKDCell> dataMap, Map<String, Integer> dimIndexMap) {
		return null;
	}
}
