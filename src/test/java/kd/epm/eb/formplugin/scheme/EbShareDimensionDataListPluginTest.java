/*
 * Runs list toolbar actions over three rows of model 1 and dumps the table. Rows 101 and 102 start
 * disabled and row 103 starts enabled. Enabling 101 and 102 turns both on. Enabling 101 and 103 is
 * refused because 103 is already on, and the disable that follows with the same pick turns both
 * off. Disabling with nothing selected only shows a tip. The end state is 101 off, 102 on and 103
 * off, after which "op new" opens a fresh row.
 */
package kd.epm.eb.formplugin.scheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** Enabling and disabling shared dimension data from its list: all selected rows or none; a new row opens under the model. */
class EbShareDimensionDataListPluginTest {

    @Test
    void enablesAndDisablesAllSelectedRowsOrNone() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // The "select" steps replace the whole list selection, so each toolbar item acts on the
        // ids of the most recent select. The bare "select billlistap" leaves nothing picked.
        String[] steps = {
            "data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"eb_sharedimensiondata\":[{\"id\":101,\"model\":1,\"number\":\"SD1\",\"name\":\"SD1\",\"status\":false},"
                + "{\"id\":102,\"model\":1,\"number\":\"SD2\",\"name\":\"SD2\",\"status\":false},"
                + "{\"id\":103,\"model\":1,\"number\":\"SD3\",\"name\":\"SD3\",\"status\":true}]}",
            "user 7", "list eb_sharedimensiondata", "set model 1",
            "select billlistap 101 102", "item toolbarap btnenable",
            "select billlistap 101 103", "item toolbarap btnenable", "item toolbarap btndisable",
            "select billlistap", "item toolbarap btndisable",
            "dump eb_sharedimensiondata", "op new"};
        for (String step : steps) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // 103 was enabled already: the second enable changes nothing
        assertTrue(out.contains("存在已经启用的数据记录，不能再启用。"), out);
        // This is the tip for the disable with an empty selection, and it leaves every row as it
        // was.
        assertTrue(out.contains("请选择禁用的记录。"), out);
        // Starts from the last dump marker, so only the final table contents are checked and not
        // the later output of "op new".
        String dump = out.substring(out.lastIndexOf("> dump"), out.indexOf("> op new"));
        // Row 101 was enabled, then disabled along with 103, so it ends false. Row 102 was enabled
        // only once and ends true. Row 103 ends false, since the refused enable did nothing and
        // the disable turned it off.
        assertTrue(dump.contains("\"id\":101,\"model\":1,\"number\":\"SD1\",\"name\":\"SD1\",\"status\":false"), dump);
        assertTrue(dump.contains("\"id\":102,\"model\":1,\"number\":\"SD2\",\"name\":\"SD2\",\"status\":true"), dump);
        assertTrue(dump.contains("\"id\":103,\"model\":1,\"number\":\"SD3\",\"name\":\"SD3\",\"status\":false"), dump);
        // a new row opens the base-data form under the list's model
        String opened = out.substring(out.indexOf("> op new"));
        // The new form opens in add mode with model 1 taken from the list's "set model 1" step,
        // and its model field is locked.
        assertTrue(opened.contains("[eb_sharedimensiondata] open") && opened.contains("ADDNEW {model=1}") && opened.contains("enable false [model]"), opened);
    }
}
