package kd.epm.eb.olap.api.dataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.OlapCommandInfo;

/**
 * A request to the cube service: the model, business model and dataset, the commands to run
 * (reads), the cells to write, the dimension views, and switches by name (e.g. DATA_GET_ALL,
 * IGNORE_PERM_READ).
 */
public interface IKDOlapRequest {

	Long getModelId();

	Long getBizModelId();

	Long getDatasetId();

	OlapCommandInfo[] getCommandInfos();

	Map<String, Long> getViewIds();

	Properties getProperties();

	OlapData getOlapData();

	/** The request's switches by name. */
	class Properties {

		private final Map<String, IKDValue> values = new HashMap<>(8);

		public void setPropertyValue(String name, IKDValue value) {
			values.put(name, value);
		}

		public IKDValue getPropertyValue(String name) {
			return values.get(name);
		}

		/** Whether the switch is set to "true". */
		public boolean isTrue(String name) {
			IKDValue value = values.get(name);
			return value != null && "true".equalsIgnoreCase(value.getString());
		}
	}

	/** The cells to write and the dimensions (in order) their members stand for. */
	class OlapData {

		private final List<IKDCell> cells = new ArrayList<>(16);
		private String[] useDimension;
		private Map<String, ?> dimensionMap;

		public List<IKDCell> getCells() {
			return cells;
		}

		public String[] getUseDimension() {
			return useDimension;
		}

		public void setUseDimension(String[] useDimension) {
			this.useDimension = useDimension;
		}

		public Map<String, ?> getDimensionMap() {
			return dimensionMap;
		}

		public void setDimensionMap(Map<String, ?> dimensionMap) {
			this.dimensionMap = dimensionMap;
		}
	}
}
