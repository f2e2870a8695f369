// Stand-in for the host platform's API: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {

	DataSet read();
}
