package kd.epm.eb.common.shrek.domain;

import java.io.Serializable;

/** How a model's cube is built: its name and the measure its cells hold. */
public class ShrekConfig implements Serializable {

    private final String cubeName;
    private final String measure;

    public ShrekConfig(String cubeName, String measure) {
        this.cubeName = cubeName;
        this.measure = measure;
    }

    public String getCubeName() {
        return cubeName;
    }

    public String getMeasure() {
        return measure;
    }
}
