package kd.epm.eb.formplugin.excel;

import kd.bos.logging.Log;

/**
 * What the services behind the Excel add-in share: the keys of the operations they hand back
 * to the add-in, and their log.
 */
public class ExcelApiCommon {

    /** The sheet as xlsx (Base64). */
    public static final String KEY_JSON = "json";

    /** Cell values by position. */
    public static final String KEY_CELLVALUE = "cellvalue";

    /** The sheet operations in the order they were made. */
    public static final String KEY_OPERATE = "operate";

    public static final String KEY_SETSELECTIONS = "setselections";

    public static final String KEY_ADDCONTEXTMENUITEMS = "addcontextmenuitems";

    public static final String KEY_FROZENSHEET = "frozensheet";

    public static final String KEY_AREAINFOS = "areainfos";

    public static final String KEY_PAGEDIMFILTERS = "pagedimfilters";

    public static final String KEY_PAGEDIMDEFAULTS = "pagedimdefaults";

    /** The page-cache key of the spread callback the add-in waits for. */
    public static final String CACHE_CALLBACKMETHOD = "excel_callbackmethod";

    private ExcelApiCommon() {
    }

    public static void doLog(String message, Log log) {
        log.info(message);
    }
}
