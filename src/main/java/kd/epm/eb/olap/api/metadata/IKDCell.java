package kd.epm.eb.olap.api.metadata;

import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;

/**
 * A cube cell: its members and its value.
 */
public interface IKDCell {

	KDCellMeta getMeta();

	IKDValue getValue();

	void setValue(IKDValue value);

	/** The member numbers joined and enclosed by "!", e.g. "!A001!E1!". */
	String getKey();
}
