package kd.epm.eb.formplugin.analyze;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.bos.runner.HostRunner;

/**
 * The difference analysis page's dialogs (ShowFormCommand): saving as a scheme refuses an unnamed
 * analysis column and otherwise opens the scheme dialog with the columns; the column editor opens
 * on the selected column's expression.
 */
public class DiffAnalyzePluginTest {

    @Test
    public void schemeSaveNeedsNamedColumnsAndTheEditorTakesTheSelectedColumn() {
        String out = HostRunner.run(Path.of("."), "data {\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                        + "\"eb_dataset\":[{\"id\":1250,\"number\":\"DS1\",\"name\":\"Sales data\",\"model\":1}]}",
                "user 7", "open eb_diffanalyze", "set model 1", "set dataset 1250", "op newentry", "set col_type \"2\" 0",
                "item toolbarap btn_saveschemeas", "set col_name \"Diff\" 0", "set col_expr \"A1-A1\" 0", "select entryentity 0",
                "item toolbarap btn_saveschemeas", "view eb_diffanalyze", "click editcol");
        assertTrue(out.contains("error: kd.bos.exception.KDBizException: 分析列名称不能为空。"), out);
        assertTrue(out.contains("show form eb_diffanalyzescheme '方案另存为' Modal") && out.contains("expr=A1-A1, colIndexNameMap={\""), out);
    }
}
