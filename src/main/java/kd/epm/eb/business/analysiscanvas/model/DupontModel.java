package kd.epm.eb.business.analysiscanvas.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A DuPont analysis item of a canvas, with its values.
 */
public class DupontModel extends BaseModel {

    private List<BizValue> dupontConfig = new ArrayList<>();

    public List<BizValue> getDupontConfig() {
        return dupontConfig;
    }

    public void setDupontConfig(List<BizValue> dupontConfig) {
        this.dupontConfig = dupontConfig;
    }
}
