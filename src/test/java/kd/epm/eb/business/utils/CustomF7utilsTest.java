/*
 * Opens the member range selector from a parent page through CustomF7utils.openCustomF7Range, then
 * inspects the form log and the page shown last. One test passes dimension view 71, and that
 * view's source "2" is expected to reach the child page's custom parameters. The other test passes
 * no view and only checks that the selector form appears. The log and the current view are read
 * after FormView.flush.
 */
package kd.epm.eb.business.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * The member range selector opens as a child page of the calling page with the dimension, model and
 * view of the field.
 */
public class CustomF7utilsTest {

    @Test
    public void rangeSelectorOpensWithDimensionAndView() throws Exception {
        HostData.reset();
        // Both the host store and the form view state are reset, so each test starts with no pages
        // and no log entries.
        FormView.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        // View 71 belongs to dimension 11 and has source "2", the value the child page is expected
        // to carry.
        HostData.loadJsonText("{\"eb_dimensionview\":[{\"id\":71,\"number\":\"VIEW1\",\"source\":\"2\",\"dimension\":11}]}");
        ModelCacheContext.getOrCreate(1L, true);
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId("eb_examineedit");
        FormView view = FormView.show(parent, null);
        // Model 1, dimension Entity and view 71 are the values that matter here; the other
        // arguments are empty lists, null or fixed strings.
        CustomF7utils.openCustomF7Range(1L, "Entity", 71L, false, new ArrayList<>(), null, view, new ArrayList<>(), "sign", "1");
        FormView.flush();
        // Joining the log entries lets a single contains check search across all of them.
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("eb_multimembf7range"), log);
        // current() gives the page opened last, which is the range selector.
        FormView child = FormView.current();
        assertTrue("Entity".equals(child.getFormShowParameter().getCustomParam("dimensionNumber"))
                && "2".equals(child.getFormShowParameter().getCustomParam("source")), log);
    }

    @Test
    public void rangeSelectorOpensWithNoView() throws Exception {
        HostData.reset();
        FormView.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        ModelCacheContext.getOrCreate(1L, true);
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId("eb_examineedit");
        FormView view = FormView.show(parent, null);
        // A null view id is expected to still open the selector; no custom parameters are checked
        // in this case.
        CustomF7utils.openCustomF7Range(1L, "Entity", null, false, new ArrayList<>(), null, view, new ArrayList<>(), "sign", "1");
        FormView.flush();
        String log = String.join("\n", FormView.takeLog());
        assertTrue(log.contains("eb_multimembf7range"), log);
    }
}
