/*
 * Runtime exception that carries a DynamicAlertPojo describing an alert. The pojo is null after
 * the no-argument constructor and can be set later, and neither constructor sets a message.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic.pojo;

public class DynamicAlertException extends RuntimeException {

    private static final long serialVersionUID = -1L;

    private DynamicAlertPojo dynamicAlertPojo = null;

    public DynamicAlertException() {
        super();
    }

    public DynamicAlertException(DynamicAlertPojo dynamicAlertPojo) {
        this.dynamicAlertPojo = dynamicAlertPojo;
    }

    public DynamicAlertPojo getDynamicAlertPojo() {
        return dynamicAlertPojo;
    }

    public void setDynamicAlertPojo(DynamicAlertPojo dynamicAlertPojo) {
        this.dynamicAlertPojo = dynamicAlertPojo;
    }

}
