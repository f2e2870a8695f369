package kd.epm.eb.spread.template.metric;

import kd.epm.eb.spread.template.IBaseEntry;

/**
 * A metric member placed in a row or column partition.
 */
public interface IMetricDimMmeber extends IBaseEntry {
}
