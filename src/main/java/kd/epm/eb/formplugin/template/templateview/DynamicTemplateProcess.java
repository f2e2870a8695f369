package kd.epm.eb.formplugin.template.templateview;

import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;

/**
 * A dynamic template shown on a page of another plug-in: the spread of the given key takes the
 * spread actions of this template through the service that initialize registers.
 */
public class DynamicTemplateProcess extends AbstractSpreadPlugin {

    private String spreadKey;

    @Override
    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }
}
