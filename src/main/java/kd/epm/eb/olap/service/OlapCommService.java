/*
 * Singleton entry point for cube reads. Plain queries and rule calculations go straight to
 * OlapManager. queryLeafList first rewrites the request: for each dimension it asks the model
 * cache for the members of each requested number (RangeEnum.ALL), keeps only the leaves, and then
 * runs an ordinary query with that member set.
 */
package kd.epm.eb.olap.service;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Cube reads for the report, examine and analysis pages.
 */
public class OlapCommService {

	/**
	 * Holder idiom: the JVM builds the instance once, on the first getInstance call.
	 */
	private static class InnerClass {
		private static final OlapCommService instance = new OlapCommService();
	}

	public static OlapCommService getInstance() {
		return InnerClass.instance;
	}

	private OlapCommService() {
	}

	public List<BGCell> queryList(QueryRequest request) {
		return OlapManager.getInstance().queryList(request);
	}

	/** The stored cells of the leaf members under the request's members. */
	public List<BGCell> queryLeafList(QueryRequest request) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		Map<String, Set<String>> leafInfo = new HashMap<>(request.getMemberInfo().size());
		// Leaves are gathered in the order the numbers were asked. Because the set is a
		// LinkedHashSet, a leaf reached from two asked numbers is kept once.
		request.getMemberInfo().forEach((dim, numbers) -> {
			// With no view map, or no view for this dimension, a null view id goes to the cache
			// lookup.
			Long viewId = request.getViewMap() == null ? null : request.getViewMap().get(dim);
			Set<String> leaves = new LinkedHashSet<>(numbers.size());
			for (String number : numbers) {
				for (Member member : modelCache.getMember(dim, viewId, number, RangeEnum.ALL.getIndex())) {
					if (member.isLeaf()) {
						leaves.add(member.getNumber());
					}
				}
			}
			// A dimension that yields no leaves gets an empty set, and OlapManager.read's range
			// check then rejects every cell, so the result is empty.
			leafInfo.put(dim, leaves);
		});
		// The request's rules are not carried over; select dimensions are, so the leaf cells are
		// summed the same way.
		QueryRequest leafRequest = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getViewMap(), leafInfo,
				request.getSelectDims());
		return OlapManager.getInstance().queryList(leafRequest);
	}

	/** The cells with the request's rules computed over them. */
	public List<BGCell> queryByRule(AlgoCalcRequest request) {
		return OlapManager.getInstance().algoCalc(request);
	}
}
