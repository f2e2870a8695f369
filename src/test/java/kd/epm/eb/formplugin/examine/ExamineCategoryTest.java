package kd.epm.eb.formplugin.examine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import kd.bos.runner.HostRunner;

import org.junit.jupiter.api.Test;

/**
 * Check-relationship categories: on the check list (ExamineListPlugin) the category form
 * (ExamineCategoryAddPlugin) adds a category under the clicked business model, and the list's tree
 * shows it; a code that is taken or holds other characters is refused.
 */
public class ExamineCategoryTest {

    private static final String DATA = "data {\"epm_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Model one\", \"reporttype\": \"1\"}],"
            + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 1, \"number\": \"BM1\", \"name\": \"Annual\"}],"
            + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 1, \"user\": 1, \"isroot\": true}]}";

    private static String addCategory(String code, String name) {
        return HostRunner.run(Paths.get("."), DATA, "list eb_examine {\"model\": 1}", "tree treeviewap 70", "click btnadd",
                "set code " + code, "set name " + name, "click button_ok", "dump eb_examinecategory");
    }

    @Test
    public void addsACategoryUnderTheBusinessModel() {
        String out = addCategory("C01", "Costs");
        assertTrue(out.matches("(?s).*treeviewap: nodes \\d+ 勾稽关系分类 \\[70 Annual \\[\\d+ Costs\\]\\].*"), out);
        assertTrue(out.contains("\"code\":\"C01\",\"name\":\"Costs\",\"parent\":70,\"level\":3"), out);
    }

    @Test
    public void refusesACodeWithOtherCharacters() {
        String out = addCategory("C-01", "Costs");
        assertTrue(out.contains("编码不可包含数字，字母和下划线以外的字符。"), out);
        assertFalse(out.contains("\"code\":\"C-01\""), out);
    }
}
