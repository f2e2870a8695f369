package kd.epm.eb.spread.analyze;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A difference-analysis scheme: its stored settings (JSON) and the analysis columns shown, each
 * with its number format.
 */
public class DiffAnalyzeScheme implements Serializable {

    private static final long serialVersionUID = 1L;

    private String configJson;

    private List<DiffAnalyzeColumn> analyzeColumns = new ArrayList<>();

    public String getConfigJson() {
        return configJson;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    public List<DiffAnalyzeColumn> getAnalyzeColumns() {
        return analyzeColumns;
    }

    public void setAnalyzeColumns(List<DiffAnalyzeColumn> analyzeColumns) {
        this.analyzeColumns = analyzeColumns;
    }

    /**
     * One analysis column and the number format its cells show.
     */
    public static class DiffAnalyzeColumn implements Serializable {

        private static final long serialVersionUID = 1L;

        private String displayFormat;

        public String getDisplayFormat() {
            return displayFormat;
        }

        public void setDisplayFormat(String displayFormat) {
            this.displayFormat = displayFormat;
        }
    }
}
