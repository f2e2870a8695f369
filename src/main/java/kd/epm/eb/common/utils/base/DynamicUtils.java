package kd.epm.eb.common.utils.base;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * Entry grids built at run time.
 */
public class DynamicUtils {

    private DynamicUtils() {
    }

    /** An entry grid of the key with one text column for each header (column key to caption), in order. */
    public static EntryAp getEntryAp(String entryKey, Map<String, String> headerMap) {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entryKey);
        entryAp.setShowSeq(true);
        if (headerMap != null) {
            for (Map.Entry<String, String> header : headerMap.entrySet()) {
                TextField field = new TextField();
                field.setKey(header.getKey());
                field.setName(new LocaleString(header.getValue()));
                FieldAp fieldAp = new FieldAp();
                fieldAp.setKey(header.getKey());
                fieldAp.setName(new LocaleString(header.getValue()));
                fieldAp.setField(field);
                entryAp.getItems().add(fieldAp);
            }
        }
        return entryAp;
    }
}
