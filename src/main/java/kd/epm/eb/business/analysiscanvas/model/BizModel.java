package kd.epm.eb.business.analysiscanvas.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A business-indicator item of a canvas, with its values.
 */
public class BizModel extends BaseModel {

    private List<BizValue> bizConfig = new ArrayList<>();

    public List<BizValue> getBizConfig() {
        return bizConfig;
    }

    public void setBizConfig(List<BizValue> bizConfig) {
        this.bizConfig = bizConfig;
    }
}
