package kd.epm.eb.business.dataperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.OperationContext;
import kd.bos.data.HostData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.cache.ModelCacheContext;

/**
 * A plug-in's member F7 of a dimension field: a typed lookup is narrowed to the model, the
 * dimension and the members the user may read; opening the picker switches to the dimension's
 * custom F7 form.
 */
public class EbMembPermTest {

    private final EbMembPerm plugin = new EbMembPerm() {
        @Override
        public String getCurrentDimNumber(String controlKey) {
            return "account".equals(controlKey) ? "Account" : null;
        }

        @Override
        public Long getModelId() {
            return 1L;
        }
    };

    @BeforeEach
    public void setUp() throws Exception {
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        HostData.loadJsonText("{\"eb_dimmembperm\":[{\"id\":71,\"model\":1,\"dimension\":\"Account\",\"user\":1,\"member\":1201,\"permtype\":1}]}");
        ModelCacheContext.getOrCreate(1L, true);
    }

    private static BeforeF7SelectEvent event() {
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(new BasedataEdit(), new BasedataProp("account", "epm_accountmembertree"), 0, null, null);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("epm_accountmembertree");
        evt.setFormShowParameter(list);
        return evt;
    }

    @Test
    public void lookupIsNarrowedAndPickerSwitched() {
        String opMethod = OperationContext.get().getOpMethod();
        OperationContext.get().setOpMethod("getLookUpList");
        BeforeF7SelectEvent lookup = event();
        plugin.switchDimF7(lookup);
        String filters = lookup.getFormShowParameter().getListFilterParameter().getQFilters().toString();
        assertTrue(filters.contains("1201") && filters.contains("model") && filters.contains("Account"), filters);

        OperationContext.get().setOpMethod("click");
        BeforeF7SelectEvent open = event();
        plugin.switchDimF7(open);
        OperationContext.get().setOpMethod(opMethod);
        assertEquals("epm_dimcustomf7", open.getFormShowParameter().getFormId());
        assertEquals("Account", open.getFormShowParameter().getCustomParam("dimensionNum"));
    }
}
