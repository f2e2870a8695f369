package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild.MainSub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Import parameters for a subordinate model: whether the import synchronises a subordinate model
 * from its main model, and the messages that synchronisation gathered per table.
 */
public class DMMainSubImportParam {

    private boolean sync = false;

    private final Map<String, List<String>> syncLogInfos = new LinkedHashMap<>(16);

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public Map<String, List<String>> getSyncLogInfos() {
        return syncLogInfos;
    }
}
