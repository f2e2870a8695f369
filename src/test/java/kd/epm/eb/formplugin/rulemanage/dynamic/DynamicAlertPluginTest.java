/*
 * Runs one whole host session through HostRunner.run, from signing in as user 1 to clicking "read
 * more", and then cuts the captured output at the echoed "> command" markers so each assertion
 * looks at one stage only. The rule's formula sets the left row formult`306 (member 121, A1) from
 * the right row formult`307, which points at member 122. No row with id 122 exists in
 * epm_accountmembertree, and that is why the rule is opened in its checked, read-only state.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.runner.HostRunner;

/** A rule whose member was deleted opens read-only with the check result alert: the message cut at 100 characters, in full on "read more". */
class DynamicAlertPluginTest {

    @Test
    void showsTheCheckResultAndReadsMore() {
        // The steps run in the order given and their log lines land in one string, so the slices
        // below depend on "> open" coming before "> view", which comes before "> click read_more".
        String out = HostRunner.run(Paths.get("."), "user 1",
                "data {\"epm_model\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"M1\"}],"
                        + " \"epm_dimension\": [{\"id\": 12, \"number\": \"Account\", \"name\": \"Account\", \"membermodel\": \"epm_accountmembertree\", \"model\": 1, \"dseq\": 1}],"
                        + " \"epm_accountmembertree\": [{\"id\": 120, \"number\": \"Account\", \"name\": \"Account\", \"model\": 1},"
                        + " {\"id\": 121, \"number\": \"A1\", \"name\": \"Cash\", \"parent\": 120, \"dataset\": 60, \"model\": 1}],"
                        + " \"eb_businessmodel\": [{\"id\": 70, \"number\": \"B1\", \"name\": \"Business\", \"model\": 1}],"
                        + " \"eb_dataset\": [{\"id\": 60, \"number\": \"D1\", \"model\": 1, \"businessmodel\": 70, \"entryentity\": [{\"datasetdim\": 12}]}],"
                        + " \"eb_bizruleset\": [{\"id\": 300, \"model\": 1, \"groupid\": 305, \"number\": \"Account:A1:1\", \"bizctrlrange\": 70, \"name\": \"Cash rule\","
                        + " \"status\": true, \"executerange\": \"LEAF\", \"maindimension\": 12, \"ruletype\": \"0\", \"leftmember\": 121, \"bizmodels\": 60, \"periodoffset\": \"{}\", \"usescope\": \"[]\","
                        + " \"formulastring\": \"MBR:[formult`306]=MBR:[formult`307]\"}],"
                        + " \"eb_bizrulesetacc\": [" + acc(309, 306, 121, "1", "A1") + ", " + acc(310, 307, 122, "0", "A2") + "]}",
                "open eb_rulemanage3 {\"MODELID\": 1, \"bizModelId\": 70, \"pkid\": 300}", "view eb_dynamic_alert", "click read_more");
        // If a marker is missing, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException, so a missing step fails here rather than in an
        // assertion.
        String opened = out.substring(out.indexOf("> open"), out.indexOf("> view"));
        // Hidden save and continue-new buttons show that the rule page was opened read-only, and
        // the second check shows the alert form was raised with its title.
        assertTrue(opened.contains("visible false [barsave, barcontinuenew]") && opened.contains("show form eb_dynamic_alert '维度及维度成员检测结果'"), opened);
        // Starts at the alert form's own open log, which still lies inside the open slice, so the
        // buttons checked next belong to the alert and not to the rule page.
        String alert = opened.substring(opened.indexOf("[eb_dynamic_alert] open"));
        // A2 is missing from the shortened text because the part that names it falls past the cut,
        // where the "..." stands.
        assertTrue(alert.contains("...") && !alert.contains("A2") && alert.contains("visible false [back_to_edit, continue_to_save]"), alert);
        String more = out.substring(out.indexOf("> click read_more"));
        // After "read more", the image, title and description areas are hidden, and the full text
        // now names the missing member as Account->A2.
        assertTrue(more.contains("visible false [image_flex, title_flex, description_flex]") && more.contains("维度成员不存在:Account->A2"), more);
    }

    /**
     * Builds one eb_bizrulesetacc row. Both pkid and memberkey come from key, so acc(310, 307,
     * 122, "0", "A2") gives memberkey formult`307, memberid 122 and longNumber Account!A2. The row
     * is tied to rule 300. dimenstionjsonfix holds a JSON array stored as a string inside the JSON
     * text, which is why its quotes are escaped three times.
     */
    private static String acc(int id, int key, int member, String left, String number) {
        return "{\"id\": " + id + ", \"pkid\": " + key + ", \"memberkey\": \"formult`" + key + "\", \"ruleid\": 300, \"memberid\": " + member + ", \"isleft\": \"" + left
                + "\", \"dimenstionjsonfix\": \"[{\\\"dimNumber\\\":\\\"Account\\\",\\\"id\\\":" + member + ",\\\"longNumber\\\":\\\"Account!" + number
                + "\\\",\\\"number\\\":\\\"" + number + "\\\",\\\"variable\\\":false}]\"}";
    }
}
