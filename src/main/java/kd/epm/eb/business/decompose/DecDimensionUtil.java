package kd.epm.eb.business.decompose;

import java.util.List;

import kd.epm.eb.business.decompose.entity.DecDimension;

import org.apache.commons.lang3.StringUtils;

/** Helpers over the ordered dimensions of a decompose task. */
public class DecDimensionUtil {

    private DecDimensionUtil() {
    }

    /** The dimension decomposed just before the given one; null for the first (or one not in the list). */
    public static DecDimension getPreviousDecDimen(DecDimension decDimension, List<DecDimension> decDimensions) {
        for (int i = 1; i < decDimensions.size(); i++) {
            if (StringUtils.equals(decDimensions.get(i).getDimNumber(), decDimension.getDimNumber())) {
                return decDimensions.get(i - 1);
            }
        }
        return null;
    }
}
