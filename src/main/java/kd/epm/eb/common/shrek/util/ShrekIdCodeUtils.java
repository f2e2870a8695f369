package kd.epm.eb.common.shrek.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.epm.eb.common.utils.LogStats;

/**
 * The trace codes a cube save carries: who saved, from which trace, so that a saved value can be
 * followed back to its request.
 */
public class ShrekIdCodeUtils {

    public static final String ID_CODES = "idCodes";

    /** "userId;traceId" of the current request; the codes are also added to the stats when given. */
    public static String getDefaultIdCodes(LogStats stats) {
        RequestContext context = RequestContext.get();
        String idCodes = context.getCurrUserId() + ";" + StringUtils.defaultString(context.getTraceId());
        if (stats != null) {
            stats.addInfo(ID_CODES + ":" + idCodes);
        }
        return idCodes;
    }

    /** The save command's extended properties holding the trace codes. */
    public static Map<String, String> getExtProperties(String idCodes) {
        Map<String, String> properties = new HashMap<>(2);
        if (StringUtils.isNotEmpty(idCodes)) {
            properties.put(ID_CODES, idCodes);
        }
        return properties;
    }
}
