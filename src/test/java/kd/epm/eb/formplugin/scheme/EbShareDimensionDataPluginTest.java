/*
 * Two tests, each starting from a cleared HostData with model 9001, drive the shared-dimension
 * form through HostRunner. The first test saves the record, which gives a second "op save" slice,
 * and also picks bill 61 through F7. Form 61's bizappid 81 leads to application 81, and its
 * bizcloud 91 is expected in the saved record. The second test picks members of dimension Proj in
 * the range dialog and reads back the JSON tag that the dialog writes.
 */
package kd.epm.eb.formplugin.scheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.runner.HostRunner;

/** New shared dimension data of a model: a number with a space is refused at save; a good one with its picked bill is saved, then locked, and save-and-new opens up. */
class EbShareDimensionDataPluginTest {

    @Test
    void savesUnderACheckedNumber() {
        HostData.reset();
        HostRunner runner = new HostRunner(Paths.get("."));
        // The first save with "SD 1" fails on the number rule. The bill is picked in between, so
        // it is kept through the retried save with SD1 and Shared.
        for (String step : new String[] {"user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\"}], \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
                        + " \"bos_formmeta\": [{\"id\": 61, \"number\": \"er_dailyreimbursebill\", \"bizappid\": 81}], \"bos_devportal_bizapp\": [{\"id\": 81, \"bizcloud\": 91}]}",
                "open eb_sharedimensiondata {\"model\": \"9001\"}", "set number \"SD 1\"", "op save",
                "f7 bill", "select billlistap 61", "ok", "set number SD1", "set name Shared", "op save", "dump eb_sharedimensiondata"}) {
            runner.step(step);
        }
        String out = runner.takeOutput();
        // The model field locked when the form opens, and the format tip after the first save, are
        // both checked across the whole output.
        assertTrue(out.contains("enable false [model]") && out.contains("编码只能包含字母、数字、“_”、“-”和“.”。"), out);
        // lastIndexOf starts the slice at the second, successful save, so the refused first try is
        // left out.
        String saved = out.substring(out.lastIndexOf("> op save"));
        // After a successful save, the number field is locked and save-and-new becomes available.
        assertTrue(saved.contains("operation save: success") && saved.contains("enable false [number]") && saved.contains("enable true [saveandnew]"), saved);
        // The saved row keeps the model from the open parameter, and the refused number "SD 1"
        // never reaches the dump.
        assertTrue(saved.contains("\"model\":9001") && saved.contains("\"number\":\"SD1\"") && saved.contains("\"name\":\"Shared\"") && !saved.contains("SD 1"), saved);
        // the picked bill brings its application and cloud
        assertTrue(saved.contains("\"bill\":61,") && saved.matches("(?s).*\"cloud\":\"?91\"?,\"app\":81.*"), saved);
    }

    /** The dimension range of Proj picked in the member picker: Bridge alone and Tunnel with all below it fill the rows and the range JSON. */
    @Test
    void picksTheDimensionRange() {
        // Cleared again because the two tests share the static store and both load model 9001.
        HostData.reset();
        // The first btnok is pressed with no member chosen. Bridge is added before filltype is
        // set, so it keeps the dialog's default scope. Tunnel is added after filltype is set to
        // "50", and the last btnok confirms both.
        String out = HostRunner.run(Paths.get("."), "user 1",
                "data {\"epm_model\": [{\"id\": 9001, \"number\": \"M1\", \"name\": \"M1\"}], \"epm_modelmanager\": [{\"id\": 5, \"model\": 9001, \"user\": 1, \"isroot\": true}],"
                        + " \"epm_dimension\": [{\"id\": 13, \"model\": 9001, \"number\": \"Proj\", \"name\": \"Proj\", \"membermodel\": \"epm_userdefinedmembertree\", \"dseq\": 3}],"
                        + " \"epm_userdefinedmembertree\": [{\"id\": 130, \"number\": \"Proj\", \"name\": \"Proj\", \"model\": 9001, \"dimension\": 13},"
                        + " {\"id\": 131, \"number\": \"P1\", \"name\": \"Bridge\", \"parent\": 130, \"model\": 9001, \"dimension\": 13},"
                        + " {\"id\": 132, \"number\": \"P2\", \"name\": \"Tunnel\", \"parent\": 130, \"model\": 9001, \"dimension\": 13},"
                        + " {\"id\": 133, \"number\": \"P21\", \"name\": \"Tunnel east\", \"parent\": 132, \"model\": 9001, \"dimension\": 13}]}",
                "open eb_sharedimensiondata {\"model\": \"9001\"}", "set dimension 13", "click selectdimensionrang", "click btnok",
                "select treeviewap 131", "click btnadd", "set filltype \"50\"", "select treeviewap 132", "click btnadd", "click btnok");
        // Slices from the first btnok onward, so it covers the empty confirm that must raise the
        // choose-a-member tip.
        String picked = out.substring(out.indexOf("> click btnok"));
        assertTrue(picked.contains("tip: 请选择成员。"), picked);
        // Now only the output of the final confirm is checked.
        picked = out.substring(out.lastIndexOf("> click btnok"));
        // Parent and id are written as strings, while scope is a number: 10 for Bridge, which took
        // the default, and 50 for Tunnel. Tunnel's child P21 does not get a row of its own.
        assertTrue(picked.contains("dimensionrangejson_tag = [{\"name\":\"Bridge\",\"number\":\"P1\",\"parent\":\"130\",\"id\":\"131\",\"scope\":10},"
                + "{\"name\":\"Tunnel\",\"number\":\"P2\",\"parent\":\"130\",\"id\":\"132\",\"scope\":50}]"), picked);
    }
}
