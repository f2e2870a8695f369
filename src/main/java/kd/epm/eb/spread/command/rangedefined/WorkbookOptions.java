package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * Workbook-wide options sent to the spread: what the clipboard pastes, and the colour of the area
 * outside the sheet.
 */
public class WorkbookOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer clipBoardOptions;

    private String grayAreaBackColor;

    public Integer getClipBoardOptions() {
        return clipBoardOptions;
    }

    public void setClipBoardOptions(int clipBoardOptions) {
        this.clipBoardOptions = clipBoardOptions;
    }

    public String getGrayAreaBackColor() {
        return grayAreaBackColor;
    }

    public void setGrayAreaBackColor(String grayAreaBackColor) {
        this.grayAreaBackColor = grayAreaBackColor;
    }
}
