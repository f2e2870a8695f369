// Stand-in for the host platform's API: entry point for in-memory row sets.
package kd.bos.algo;

public class Algo {

	private final String algoKey;

	private Algo(String algoKey) {
		this.algoKey = algoKey;
	}

	public static Algo create(String algoKey) {
		return new Algo(algoKey);
	}

	public String getAlgoKey() {
		return algoKey;
	}

	public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
		return new DataSetBuilder(rowMeta);
	}

	/** The rows of all inputs, one after the other, under the first input's columns. */
	public DataSet createDataSet(Input[] inputs) {
		if (inputs.length == 0) {
			throw new AlgoException("No input for " + algoKey);
		}
		DataSet result = inputs[0].read();
		for (int i = 1; i < inputs.length; i++) {
			result = result.union(inputs[i].read());
		}
		return result;
	}

	public static CachedDataSet getCacheDataSet(String cacheId) {
		return CachedDataSet.get(cacheId);
	}
}
