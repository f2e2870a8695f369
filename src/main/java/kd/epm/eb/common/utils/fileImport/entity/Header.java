package kd.epm.eb.common.utils.fileImport.entity;

import java.io.Serializable;

/**
 * A column of an import template: its caption and the tip shown with it.
 */
public class Header implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String header;
    private final String tips;

    public Header(String header, String tips) {
        this.header = header;
        this.tips = tips;
    }

    public String getHeader() {
        return header;
    }

    public String getTips() {
        return tips;
    }
}
