package kd.epm.eb.spread.template.afix.multimanager;

import java.util.Map;

import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * What an area manager asks of the report it is built for: the values of the template variables
 * (dimension number -> variable -> member number).
 */
public interface AreaManagerStrategy {

    Map<String, Map<String, String>> getVarValues(IEbSpreadManager ebSpreadManager);
}
