/*
 * Pairs a cell's position, the member numbers kept in KDCellMeta, with a value that stays null
 * until set; of builds both at once, and getKey turns the member numbers into a text key.
 */
package kd.epm.eb.olap.impl.metadata;

import java.math.BigDecimal;

import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;

/**
 * A cube cell.
 */
public class KDCell implements IKDCell {

	private final KDCellMeta meta;
	private IKDValue value;

	public KDCell(KDCellMeta meta) {
		this.meta = meta;
	}

	public static KDCell of(String[] memberNumbers, BigDecimal value) {
		KDCell cell = new KDCell(KDCellMeta.of(memberNumbers));
		cell.setValue(KDValue.valueOf(value));
		return cell;
	}

	@Override
	public KDCellMeta getMeta() {
		return meta;
	}

	@Override
	public IKDValue getValue() {
		return value;
	}

	@Override
	public void setValue(IKDValue value) {
		this.value = value;
	}

	@Override
	public String getKey() {
		// For the members {"A","B"} the key is "!A!B!".
		return '!' + String.join("!", meta.getNumber()) + '!';
	}

	@Override
	public String toString() {
		return getKey() + '=' + value;
	}
}
