/*
 * Loads the shared control model, writes 150 into cell E1/A1 of cube M1 through a save command,
 * then runs a parsed calculation script through ScriptCommand and reads the result from a text
 * dump of the cube. The assignment doubles A1 into A2, so 150 becomes 300. A second script, whose
 * right side names entity E2 while its left side names E1, is expected to fail with
 * ParseException. The model cache for model 1 is built before any connection is opened.
 */
package kd.epm.eb.business.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.eb.business.expr.command.ScriptCommand;
import kd.epm.eb.business.expr.parse.ScriptParseUtils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

/**
 * A calculation script on the cube: Office (A2) = Travel (A1) * 2 for Sales dept.
 */
public class ScriptCommandTest {

    @Test
    public void assignmentRunsAsComputeCommand() throws Exception {
        // Resetting the host store and the cubes first keeps cells written by other tests out of
        // the dump that is checked below.
        HostData.reset();
        OlapConnection.resetCubes();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        ModelCacheContext.getOrCreate(1L, true);
        OlapConnection conn = new OlapConnection("M1");
        conn.Open();
        SaveCommandInfo save = new SaveCommandInfo();
        save.setDimensions(new String[] {"Entity", "Account"});
        save.setMeasures(new String[] {"fmoney"});
        CellSet cells = new CellSet(new String[] {"Entity", "Account"}, new String[] {"fmoney"});
        cells.set(new String[] {"E1", "A1"}, "fmoney", new BigDecimal(150));
        new OlapCommand(conn, save).executeSave(cells);
        conn.Close();

        // prase returns a list of parsed statements, and only the first one, the single
        // assignment, is executed for model 1.
        ScriptCommand.getIntance(new OlapConnection("M1")).execute(1L,
                new ScriptParseUtils().prase("MGE(Entity@E1,Account@A2)=MGE(Entity@E1,Account@A1)*2").get(0));
        String dump = OlapConnection.dumpCells("M1");
        // compareTo is used instead of equals so that 300 and 300.00 both pass; if the line is
        // missing, value returns null and compareTo throws.
        assertEquals(0, new BigDecimal(300).compareTo(value(dump, "Account=A2, Entity=E1")), dump);

        assertThrows(ParseException.class, () -> ScriptCommand.getIntance(new OlapConnection("M1")).execute(1L,
                new ScriptParseUtils().prase("MGE(Entity@E1,Account@A2)=MGE(Entity@E2,Account@A1)").get(0)));
    }

    /**
     * Finds the dump line that starts with the cell key followed by " :" and parses the text after
     * the first "=" that follows the colon. The search starts at the colon because the key itself
     * contains "=" signs, as in Account=A2. For a line such as "K : m=300" the result is 300.
     */
    private static BigDecimal value(String dump, String cell) {
        for (String line : dump.split("\n")) {
            if (line.startsWith(cell + " :")) {
                return new BigDecimal(line.substring(line.indexOf("=", line.indexOf(':')) + 1).trim());
            }
        }
        // No matching line gives null.
        return null;
    }
}
