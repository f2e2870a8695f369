// Stand-in for the host platform's API (kd.bos): plain in-memory version of the members the project calls.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field's metadata: order, caption and value. */
public class ComboItem {
    private final int seq;
    private final LocaleString caption;
    private final String value;

    public ComboItem(int seq, LocaleString caption, String value) {
        this.seq = seq;
        this.caption = caption;
        this.value = value;
    }

    public int getSeq() {
        return seq;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value + "=" + caption;
    }
}
