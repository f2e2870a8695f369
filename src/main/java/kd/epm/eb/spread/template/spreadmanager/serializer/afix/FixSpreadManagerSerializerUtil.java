package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;

/**
 * Writes a fixed report's spread manager (with its area managers) and reads it back, in the
 * spread manager's JSON form.
 */
public class FixSpreadManagerSerializerUtil {

    public static String toJson(IEbSpreadManager spreadManager) {
        return EbSpreadManagerSerializerUtil.toJson(spreadManager);
    }

    public static IEbSpreadManager read(String json) {
        IEbSpreadManager spreadManager = EbSpreadManagerSerializerUtil.read(json);
        return spreadManager instanceof FixSpreadManager ? spreadManager : null;
    }
}
