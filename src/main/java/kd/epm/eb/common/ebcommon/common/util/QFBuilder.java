package kd.epm.eb.common.ebcommon.common.util;

/**
 * The filter builder of the spread services: kd.epm.eb.common.utils.QFBuilder.
 */
public class QFBuilder extends kd.epm.eb.common.utils.QFBuilder {

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        super(property, cp, value);
    }
}
