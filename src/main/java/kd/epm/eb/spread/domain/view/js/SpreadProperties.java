package kd.epm.eb.spread.domain.view.js;

/**
 * The keys of the spread's client commands.
 */
public class SpreadProperties {

    /**
     * The keys of one cell in an updateValue command: row, column and value.
     */
    public enum UpdataValueMethod {
        R("r"),
        C("c"),
        V("v");

        private final String key;

        UpdataValueMethod(String key) {
            this.key = key;
        }

        public String k() {
            return key;
        }
    }
}
