package kd.epm.eb.formplugin.dataModelTrans.Constant;

/**
 * Constants of the model transfer (export to and import from a file).
 */
public class DataModelConstant {

    /** The starting size of the lists and maps the transfer builds. */
    public static final int ARRAYDEFAULTSIZE = 16;

    private DataModelConstant() {
    }
}
