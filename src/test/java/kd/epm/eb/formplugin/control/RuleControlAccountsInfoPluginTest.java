/*
 * Checks that the account link of rule 801 in the list opens eb_controlruleaccounts showing only
 * that rule's accounts. The fixture has accounts 121 to 123 under 120, but the rule names only 121
 * and 122, so Bill must be left out of the tree. Searching for Bank must then move the tree's
 * focus to 122.
 */
package kd.epm.eb.formplugin.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.runner.HostRunner;

/** A control rule's account link in the list opens the account tree pruned to the rule's accounts. */
class RuleControlAccountsInfoPluginTest {

    @Test
    void showsTheRulesAccountsOnly() {
        // Fields shared by the three leaf accounts, so each one differs only in id, number and
        // name.
        String account = "\"model\": 9001, \"dimension\": 11, \"parent\": 120, \"isleaf\": true";
        String out = HostRunner.run(Paths.get("."), "user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\", \"reporttype\": \"4\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
                        + " \"eb_businessmodel\": [{\"id\": 70, \"model\": 9001, \"number\": \"AunnalBudget\", \"name\": \"Business\"}],"
                        + " \"epm_dimension\": [{\"id\": 11, \"number\": \"Account\", \"name\": \"Account\", \"membermodel\": \"epm_accountmembertree\", \"model\": 9001}],"
                        + " \"epm_accountmembertree\": [{\"id\": 120, \"number\": \"Account\", \"name\": \"Account\", \"model\": 9001, \"dimension\": 11},"
                        + " {\"id\": 121, \"number\": \"A1\", \"name\": \"Cash\", " + account + "}, {\"id\": 122, \"number\": \"A2\", \"name\": \"Bank\", " + account + "},"
                        + " {\"id\": 123, \"number\": \"A3\", \"name\": \"Bill\", " + account + "}],"
                        + " \"eb_bgcontrolrulemain\": [{\"id\": 801, \"model\": 9001, \"bussmodel\": 70, \"periodclassify\": \"1\", \"isdefault\": \"0\","
                        + " \"accounts\": [{\"account\": 121}, {\"account\": 122}], \"dimentions\": [{\"seq\": 1}]}]}",
                "list eb_bgcontrolrulemain", "set model 9001", "select billlistap 801", "link billlistap showaccount 0",
                "view eb_controlruleaccounts", "search searchapleft Bank");
        // The node line must show root 120 with just the rule's two accounts as children; the
        // passed ids are printed as 121 and 122.
        assertTrue(out.contains("accountIds=[121, 122]") && out.contains("treeleft: nodes 120 Account Account [121 A1 Cash, 122 A2 Bank]"), out);
        assertTrue(out.contains("treeleft: focus 122"), out);
    }
}
