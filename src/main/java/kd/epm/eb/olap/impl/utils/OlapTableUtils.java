package kd.epm.eb.olap.impl.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names of the relational tables that hold a dataset's cells when the cube engine is off: the
 * numeric cells in partitioned fact tables, the other cells in one table per dataset.
 */
public class OlapTableUtils {

	/** Partitions of a dataset's fact table. */
	public static final int PARTITIONS = 1;

	private OlapTableUtils() {
	}

	/** The dataset's fact tables: key to {table key, number of partitions}. */
	public static Map<String, Object[]> queryFactTableKey(Long modelId, Long datasetId) {
		Map<String, Object[]> cubes = new LinkedHashMap<>(2);
		String tableKey = "t_eb_fact_" + modelId + '_' + datasetId;
		cubes.put(tableKey, new Object[]{tableKey, PARTITIONS});
		return cubes;
	}

	/** The table of one partition, e.g. t_eb_fact_1_2_000. */
	public static String getFactTableName(String tableKey, String partition) {
		return tableKey + '_' + partition;
	}

	public static String getOtherTableName(Long datasetId) {
		return "t_eb_factother_" + datasetId;
	}
}
