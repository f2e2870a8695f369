package kd.epm.eb.common.rule.relation.graph;

import java.io.Serializable;
import java.util.Map;

public class RelationGraphModelPojo implements Serializable {

    private Map<String,String> customParamMap;

    public Map<String,String> getCustomParamMap() {
        return customParamMap;
    }

    public void setCustomParamMap(Map<String,String> customParamMap) {
        this.customParamMap = customParamMap;
    }
}
