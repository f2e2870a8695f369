package kd.epm.eb.common.olapdao;

/**
 * Where the values deleted from a model's cube are logged (one table a model), so they can be
 * recovered.
 */
public class DeleteOlapDataLog {

    private static final DeleteOlapDataLog INSTANCE = new DeleteOlapDataLog();

    public static DeleteOlapDataLog getInstance() {
        return INSTANCE;
    }

    public String getLogTable(Long modelId) {
        return "t_eb_olapdatadellog" + modelId;
    }
}
