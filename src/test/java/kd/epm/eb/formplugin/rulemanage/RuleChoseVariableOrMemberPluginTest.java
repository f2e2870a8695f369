/*
 * Runs two sessions of the eb_rulechosevariable form on seeded data: one opened with isFun true,
 * one with model 9001 and the BudgetPeriod dimension. Both pick option "2" and click next, and the
 * shared output is cut at the second open command so each half is checked alone.
 */
package kd.epm.eb.formplugin.rulemanage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** The rule editor's chooser: for a function it hands the choice back at once, otherwise it opens the period variables and returns the picked one. */
class RuleChoseVariableOrMemberPluginTest {

    @Test
    void returnsTheChoiceOrThePickedVariable() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // The steps run in order on one runner; "select billlistap 72" and "ok" act on the
        // period-variable list opened by the second next, so NextYear is picked.
        for (String step : new String[] {"user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\"}],"
                        + " \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
                        + " \"epm_dimension\": [{\"id\": 13, \"number\": \"BudgetPeriod\", \"name\": \"BudgetPeriod\", \"model\": 9001}],"
                        + " \"eb_periodvariable\": [{\"id\": 71, \"number\": \"CurrentYear\", \"model\": 9001, \"dimension\": 13}, {\"id\": 72, \"number\": \"NextYear\", \"model\": 9001, \"dimension\": 13}]}",
                "open eb_rulechosevariable {\"isFun\": true}", "set radiogroupfield \"2\"", "click btnnext",
                "open eb_rulechosevariable {\"model\": 9001, \"dimension\": \"BudgetPeriod\"}", "set radiogroupfield \"2\"", "click btnnext",
                "select billlistap 72", "ok"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // The function half runs from the first open up to the second; if either echo is missing,
        // indexOf gives -1 and substring throws.
        String function = out.substring(out.indexOf("> open eb_rulechosevariable {\"isFun\""), out.indexOf("> open eb_rulechosevariable {\"model\""));
        assertTrue(function.contains("variable: caption 函数") && function.contains("[eb_rulechosevariable] closed, returns 2"), function);
        String variable = out.substring(out.indexOf("> open eb_rulechosevariable {\"model\""));
        // The variable path must show the period-variable list modally, get back [72] and close
        // with a Pair rather than the raw option.
        assertTrue(variable.contains("show form eb_periodvariable Modal") && variable.contains("[eb_periodvariable list] closed, returns [72]")
                && variable.contains("[eb_rulechosevariable] closed, returns kd.epm.eb.common.model.Pair"), variable);
    }
}
