// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
}
