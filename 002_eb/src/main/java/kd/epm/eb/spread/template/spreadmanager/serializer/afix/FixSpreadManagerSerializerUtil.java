package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializerUtil;

/**
 * Reads back a fixed report's spread manager written by EbSpreadManagerSerializerUtil.
 */
public class FixSpreadManagerSerializerUtil {

    public static IEbSpreadManager read(String json) {
        IEbSpreadManager spreadManager = EbSpreadManagerSerializerUtil.read(json);
        return spreadManager instanceof FixSpreadManager ? spreadManager : null;
    }
}
