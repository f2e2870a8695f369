package kd.epm.eb.olap;

import java.util.List;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * The cube service: reads the cells a request's commands select, and adds a request's cells to
 * what the cube holds.
 */
public interface IOlapServiceCaller {

	List<IKDCell> get(IKDOlapRequest request);

	void saveByAdd(IKDOlapRequest request);
}
