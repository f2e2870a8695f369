/*
 * Each test replays a fixed prefix of runner steps and then appends its own steps. The prefix logs
 * in as user 1, loads a model with one business model and a root manager row for user 1, and opens
 * the check list. It then clicks the business-model node in the list's tree and presses add. The
 * tests then read the runner's combined text output.
 */
package kd.bos.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The check-category dialog (ExamineCategoryAddPlugin, eb_examinecategory) opened from the tree of
 * the check list (ExamineListPlugin, list of eb_examine), as the host runner runs them.
 */
public class ExamineCategoryFormTest {
    /**
     * The model manager row marks user 1 as root on model 1000000000001, and business model
     * 1000000000070 is the tree node the dialog opens under.
     */
    private static final String DATA = "data {\"epm_model\": [{\"id\": 1000000000001, \"number\": \"M1\", \"name\": \"Model\", \"reporttype\": \"1\"}],"
            + " \"eb_businessmodel\": [{\"id\": 1000000000070, \"model\": 1000000000001, \"number\": \"BM\", \"name\": \"Business\"}],"
            + " \"epm_modelmanager\": [{\"id\": 1000000000005, \"model\": 1000000000001, \"user\": 1, \"isroot\": true}]}";
    /**
     * Every test starts from this same open dialog, so each test's own steps act on a fresh
     * category form.
     */
    private static final String[] OPEN_DIALOG = {"user 1", DATA, "list eb_examine", "tree treeviewap 1000000000070", "click btnadd"};

    /**
     * Copies the shared prefix first and the test's steps after it into one array, keeping their
     * order.
     */
    private static String run(String... steps) {
        String[] all = new String[OPEN_DIALOG.length + steps.length];
        System.arraycopy(OPEN_DIALOG, 0, all, 0, OPEN_DIALOG.length);
        System.arraycopy(steps, 0, all, OPEN_DIALOG.length, steps.length);
        return HostRunner.run(Paths.get("."), all);
    }

    @Test
    public void savedCategoryAppearsUnderTheClickedNode() {
        String out = run("set code \"C01\"", "set name \"Cash\"", "click button_ok", "dump eb_examinecategory");
        assertTrue(out.contains("[eb_examinecategory] parentshow = Business"), out);
        assertTrue(out.contains("[eb_examinecategory] closed, returns afterAddTreeNode"), out);
        // The new node's id is generated, so the pattern accepts any digits for it and leaves the
        // root node's id and name open as well.
        assertTrue(out.matches("(?s).*treeviewap: nodes \\d+ \\S+ \\[1000000000070 Business \\[\\d+ Cash\\]\\].*"), out);
        assertTrue(out.contains("success: 保存成功。"), out);
        // The saved record's JSON carries the clicked business model id as parent and a level of
        // 3.
        assertTrue(out.matches("(?s).*\"code\":\"C01\",\"name\":\"Cash\",\"parent\":1000000000070,\"level\":3.*"), out);
    }

    @Test
    public void emptyOrBadCodeOrTakenNameKeepsTheDialogOpen() {
        // an unset code reads as "" (as on the host) and gets the dialog's own message
        String out = run("set name \"Cash\"", "click button_ok", "set code \"C 01\"", "click button_ok", "set code \"C01\"", "click button_ok",
                "click btnadd", "set code \"C02\"", "set name \"Cash\"", "click button_ok");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of times the tip appears. It appears twice, once for the unset code and once for
        // "C 01" with its space.
        assertEquals(2, out.split("tip: 编码不可包含数字，字母和下划线以外的字符。", -1).length - 1, out);
        assertTrue(out.contains("tip: 该编码/名称在业务模型'Business'中已存在，请重新编辑。"), out);
        // Only the third click, with code C01, saves and closes; the later C02 attempt reuses the
        // name Cash and stays open.
        assertEquals(1, out.split("closed, returns afterAddTreeNode", -1).length - 1, out);
    }
}
