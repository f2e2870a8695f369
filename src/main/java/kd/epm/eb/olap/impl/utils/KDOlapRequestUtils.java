/*
 * Builds cube requests through one private IKDOlapRequest type that only stores what the factories
 * give it. A write carries cells and no commands; a read carries commands, the dimension order,
 * view ids and, when asked, the DATA_GET_ALL switch. The short read overload delegates to the full
 * one with an unnamed command and getAll false.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * Builds cube service requests.
 */
public class KDOlapRequestUtils {

	private KDOlapRequestUtils() {
	}

	/** A write of the cells; their members follow the dimensions (the dataset's when null). */
	public static IKDOlapRequest of(Long modelId, Long bizModelId, Long datasetId, List<IKDCell> cells) {
		// A write has an empty command array rather than null, no view ids, and no dimensions set.
		KDOlapRequest request = new KDOlapRequest(modelId, bizModelId, datasetId, new OlapCommandInfo[0], null);
		request.getOlapData().getCells().addAll(cells);
		return request;
	}

	/** A read by one select command. */
	public static IKDOlapRequest of(IModelCacheHelper modelCache, Long modelId, Long bizModelId, Long datasetId, String[] useDimension,
			SelectCommandInfo commandInfo, Map<String, Long> viewIds) {
		return of(modelCache, modelId, bizModelId, datasetId, useDimension, new OlapCommandInfo[]{OlapCommandInfo.of(null, commandInfo)},
				viewIds, false);
	}

	/**
	 * A read by the commands; with getAll the cells of parent members are read too (as the
	 * DATA_GET_ALL switch does).
	 */
	public static IKDOlapRequest of(IModelCacheHelper modelCache, Long modelId, Long bizModelId, Long datasetId, String[] useDimension,
			OlapCommandInfo[] commandInfos, Map<String, Long> viewIds, boolean getAll) {
		KDOlapRequest request = new KDOlapRequest(modelId, bizModelId, datasetId, commandInfos, viewIds);
		// The dimension order is the given array when set, else the dataset's dimension numbers
		// from the cache, else null when the cache or the dataset id is missing.
		request.getOlapData().setUseDimension(useDimension != null ? useDimension
				: (modelCache == null || datasetId == null ? null : modelCache.getDimensionNums(datasetId)));
		if (getAll) {
			// Without getAll the property is not set at all, rather than set to false.
			request.getProperties().setPropertyValue("DATA_GET_ALL", kd.epm.eb.olap.impl.base.KDValue.TRUE);
		}
		return request;
	}

	/**
	 * Keeps each value as given; properties and olapData start empty for each request and are
	 * filled through their getters by the factories above.
	 */
	private static class KDOlapRequest implements IKDOlapRequest {

		private final Long modelId;
		private final Long bizModelId;
		private final Long datasetId;
		private final OlapCommandInfo[] commandInfos;
		private final Map<String, Long> viewIds;
		private final Properties properties = new Properties();
		private final OlapData olapData = new OlapData();

		KDOlapRequest(Long modelId, Long bizModelId, Long datasetId, OlapCommandInfo[] commandInfos, Map<String, Long> viewIds) {
			this.modelId = modelId;
			this.bizModelId = bizModelId;
			this.datasetId = datasetId;
			this.commandInfos = commandInfos;
			this.viewIds = viewIds;
		}

		@Override
		public Long getModelId() {
			return modelId;
		}

		@Override
		public Long getBizModelId() {
			return bizModelId;
		}

		@Override
		public Long getDatasetId() {
			return datasetId;
		}

		@Override
		public OlapCommandInfo[] getCommandInfos() {
			return commandInfos;
		}

		@Override
		public Map<String, Long> getViewIds() {
			return viewIds;
		}

		@Override
		public Properties getProperties() {
			return properties;
		}

		@Override
		public OlapData getOlapData() {
			return olapData;
		}
	}
}
