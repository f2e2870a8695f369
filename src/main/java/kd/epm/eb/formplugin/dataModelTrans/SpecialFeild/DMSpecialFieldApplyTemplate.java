/*
 * Singleton whose beforeSave hook takes an SQL statement and its parameter rows and passes both on
 * to createApplyTemplate. That method's body is empty, so the call returns without reading or
 * changing either argument.
 */
package kd.epm.eb.formplugin.dataModelTrans.SpecialFeild;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DMSpecialFieldApplyTemplate {


    private static final String KEY_MAINENTRYENTITY = "mainentryentity";
    private static final String KEY_BIZMAINENTRYENTITY = "bizentryentity";
    private static final Integer INI = 16;
    private static final String LOG_FIX = "createApplyTemplateTable:";
    private static final String SPLIT_CHAR = ",";
    /**
     * Keyword and punctuation tokens that appear in INSERT … VALUES (…) and UPDATE … SET … WHERE …
     * statements.
     */
    private static final String SPLIT_INSERT1 = "values";
    private static final String SPLIT_INSERT2 = "(";
    private static final String SPLIT_INSERT3 = ")";
    private static final String SPLIT_UPDATE1 = "set";
    private static final String SPLIT_UPDATE2 = "where";
    private static final String SPLIT_UPDATE4 = "=";
    private static final String FIELD_ID = "fid";
    private static final String FIELD_JSON = "fentrycfgjson_tag";
    private static final Log log = LogFactory.getLog(DMSpecialFieldApplyTemplate.class);

    /**
     * The holder class creates the instance on first use, and class initialization makes sure it
     * is created only once.
     */
    private static class InnerClass {
        private static DMSpecialFieldApplyTemplate instance = new DMSpecialFieldApplyTemplate();
    }

    public static DMSpecialFieldApplyTemplate getInstance() {
        return DMSpecialFieldApplyTemplate.InnerClass.instance;
    }

    private DMSpecialFieldApplyTemplate() {

    }

    public void beforeSave(String sql, List<Object[]> sqlDatas) {
        createApplyTemplate(sql, sqlDatas);
    }

    private void createApplyTemplate(String sql, List<Object[]> sqlDatas) {


    }

}
