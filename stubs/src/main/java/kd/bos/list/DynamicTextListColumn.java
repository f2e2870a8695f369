// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
    private String formatExpression;

    public String getFormatExpression() {
        return formatExpression;
    }

    public void setFormatExpression(String formatExpression) {
        this.formatExpression = formatExpression;
    }
}
