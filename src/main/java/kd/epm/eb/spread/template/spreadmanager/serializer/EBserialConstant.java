/*
 * Holds the short JSON key names that the sheet and spread-manager serializers and deserializers
 * share, so writing and reading use the same keys. Changing a value here changes the stored
 * format, and JSON written under the old key would no longer be found.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

public class EBserialConstant {

    protected static final String SM = "sm";
    protected static final String BOOK = "book";

    protected static final String SHEET_NAME = "sheetname";


    protected static final String VALUEAREAROWSTART = "vars";

    protected static final String VALUEAREACOLSTART = "vacs";


    protected static final String REALMAXROWS = "rmrs";

    protected static final String REALMAXCOLS = "rmcs";


    protected static final String ISDATACHANGED = "change";

    protected static final String ISSTYLECELL = "stylecell";

    protected static final String TABLE = "tb";

    protected static final String VALUE = "v";


    protected static final String FORMULA = "f";



    protected static final String USEROBJECT = "ub";


    protected static final String TI = "ti";

    protected static final String FM = "fm";
    protected static final String FT = "ft";


    /**
     * The serializer writes this key with the number 1, but the reader only checks whether the key
     * is present.
     */
    protected static final String ISFLOATCELL = "floatcell";





    protected static final String METRICROWINDEX = "metricRowIndex";

    protected static final String METRICCOLINDEX = "metricColIndex";







}
