package kd.epm.eb.formplugin.memberf7;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import kd.bos.runner.HostRunner;
import kd.epm.eb.formplugin.reportscheme.ReportPreparationListPluginTest;

import org.junit.jupiter.api.Test;

/**
 * The member picker (eb_memberf7) behind report preparation's version field, whose versions are
 * leaves under the root 400: its search box lists the root's members that match by number or name,
 * also before a tree node is clicked; its tree search finds the non-leaf members one after the
 * other, and its show type shows the tree by number.
 */
public class MemberF7SearchTest {

    private static String run(String versions, String... steps) {
        String[] all = new String[steps.length + 5];
        String[] start = {"data " + ReportPreparationListPluginTest.DATA, "sql " + ReportPreparationListPluginTest.SQL, "user 7",
            "open bgm_rptpreparation {\"model\": 1}", "data {\"epm_versionmembertree\": " + versions + "}"};
        System.arraycopy(start, 0, all, 0, start.length);
        System.arraycopy(steps, 0, all, start.length, steps.length);
        return HostRunner.run(Path.of("."), all);
    }

    private static String part(String out, String from, String to) {
        return out.substring(out.indexOf(from), to == null ? out.length() : out.indexOf(to, out.indexOf(from) + 1));
    }

    @Test
    public void listSearchBeforeATreeClickFindsAMemberByItsName() {
        String out = run("[{\"id\": 400, \"number\": \"Version\", \"name\": \"Version\", \"model\": 1, \"isleaf\": false},"
                + " {\"id\": 402, \"number\": \"V2\", \"name\": \"Forecast\", \"model\": 1, \"parent\": 400, \"isleaf\": true},"
                + " {\"id\": 403, \"number\": \"V3\", \"name\": \"Plan\", \"model\": 1, \"parent\": 400, \"isleaf\": true}]",
                "f7 version", "search searchlist Fore", "select billlistap 402", "click btn_sure");
        assertTrue(part(out, "> search", "> select").contains("billlistap: 1 row(s)\n      {id=402, number=V2, name=Forecast}\n"), out);
        assertTrue(part(out, "> click btn_sure", null).contains("version = 402"), out);
    }

    @Test
    public void treeSearchGoesFromMatchToMatchAndTheShowTypeShowsNumbers() {
        String out = run("[{\"id\": 400, \"number\": \"Version\", \"name\": \"Version\", \"model\": 1, \"isleaf\": false, \"longnumber\": \"Version\"},"
                + " {\"id\": 404, \"number\": \"PL\", \"name\": \"Plans\", \"model\": 1, \"parent\": 400, \"isleaf\": false, \"longnumber\": \"Version!PL\"},"
                + " {\"id\": 407, \"number\": \"PLX\", \"name\": \"Plans extra\", \"model\": 1, \"parent\": 404, \"isleaf\": false, \"longnumber\": \"Version!PL!PLX\"},"
                + " {\"id\": 405, \"number\": \"P26\", \"name\": \"Plan 2026\", \"model\": 1, \"parent\": 407, \"isleaf\": true, \"longnumber\": \"Version!PL!PLX!P26\"}]",
                "f7 version", "search treesearch Plan", "click treedown", "click treedown", "set showtype 1");
        assertTrue(part(out, "> search", "> click").contains("lefttree: focus 404"), out);
        // down to the next match, and past the last one back to the first
        String down = part(out, "> click treedown", "> set");
        assertTrue(part(down, "> click", "> click").contains("lefttree: focus 407")
                && down.substring(down.lastIndexOf("> click")).contains("lefttree: focus 404"), out);
        assertTrue(part(out, "> set showtype", null).contains("lefttree: nodes 400 Version [404 PL [407 PLX]]"), out);
    }
}
