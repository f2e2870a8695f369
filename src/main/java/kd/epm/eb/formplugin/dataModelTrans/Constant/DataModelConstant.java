package kd.epm.eb.formplugin.dataModelTrans.Constant;

/**
 * Constants of the model transfer (export to and import from a file).
 */
public class DataModelConstant {

    /** The starting size of the lists and maps the transfer builds. */
    public static final int ARRAYDEFAULTSIZE = 16;

    /** The SQL batch size that asks an import to keep every statement it runs in its result. */
    public static final int SPECSQLBATCH = 8888;

    /** The entity that keeps the error log of an import. */
    public static final String ERRLOG_ENTITY = "eb_datamodelimportlog";

    private DataModelConstant() {
    }
}
