/*
 * Tests EbMembPerm through an anonymous subclass that fixes the model to 1 and maps the control
 * key "account" to the Account dimension. Setup grants user 1 a permission row (permtype 1) on
 * Account member 1201. The first test calls switchDimF7 under two operation methods set in
 * OperationContext. Under "getLookUpList" the list filters must name member 1201, the model and
 * Account; under "click" the picker must switch to epm_dimcustomf7, carrying the dimension number.
 * The second test runs a fuzzy search through business model 81 with an isleaf filter.
 */
package kd.epm.eb.business.dataperm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.OperationContext;
import kd.bos.data.HostData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.entity.memberF7.SingleTreeF7Parameter;
import kd.epm.eb.common.utils.MemberF7.MemberF7FuzzySearch;
import kd.epm.eb.common.utils.MemberF7.MemberF7ServiceHelper;

/**
 * A plug-in's member F7 of a dimension field: a typed lookup is narrowed to the model, the
 * dimension and the members the user may read; opening the picker switches to the dimension's
 * custom F7 form.
 */
public class EbMembPermTest {

    /**
     * Only the two overridden lookups are replaced, so switchDimF7 runs the real plug-in code
     * against a fixed model and dimension.
     */
    private final EbMembPerm plugin = new EbMembPerm() {
        @Override
        public String getCurrentDimNumber(String controlKey) {
            // Any key other than "account" gives null, so only the "account" field counts as a
            // dimension field here.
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
        // The property key "account" is what getCurrentDimNumber resolves to Account, and the list
        // show parameter gives switchDimF7 a form to narrow or replace.
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(new BasedataEdit(), new BasedataProp("account", "epm_accountmembertree"), 0, null, null);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("epm_accountmembertree");
        evt.setFormShowParameter(list);
        return evt;
    }

    @Test
    public void lookupIsNarrowedAndPickerSwitched() {
        // The current method is saved and put back before the assertions, so a failing assertion
        // cannot leave "click" set for later code.
        String opMethod = OperationContext.get().getOpMethod();
        OperationContext.get().setOpMethod("getLookUpList");
        BeforeF7SelectEvent lookup = event();
        plugin.switchDimF7(lookup);
        String filters = lookup.getFormShowParameter().getListFilterParameter().getQFilters().toString();
        assertTrue(filters.contains("1201") && filters.contains("model") && filters.contains("Account"), filters);

        // A fresh event is built so the lookup filters added just before cannot show up in the
        // click case.
        OperationContext.get().setOpMethod("click");
        BeforeF7SelectEvent open = event();
        plugin.switchDimF7(open);
        OperationContext.get().setOpMethod(opMethod);
        assertEquals("epm_dimcustomf7", open.getFormShowParameter().getFormId());
        assertEquals("Account", open.getFormShowParameter().getCustomParam("dimensionNum"));
    }

    @Test
    public void typedTextOffersTheMembersOfTheBusinessModelsModelThatPassTheFilters() {
        // Business model 81 belongs to model 1, while member 2201 (number A1) belongs to model 2;
        // the expected ids 1201 and 1202 show that model 2's member is left out.
        HostData.loadJsonText("{\"eb_businessmodel\":[{\"id\":81,\"number\":\"BM1\",\"model\":1}],"
                + "\"epm_accountmembertree\":[{\"id\":2201,\"model\":2,\"number\":\"A1\",\"name\":\"Travel\",\"isleaf\":true}]}");
        SingleTreeF7Parameter f7Parameter = new SingleTreeF7Parameter();
        // The isleaf filter passed in must be kept alongside the narrowing the search adds.
        f7Parameter.setqFilters(Collections.singletonList(new QFilter("isleaf", "=", true)));
        BasedataFuzzySearchEvent search = new BasedataFuzzySearchEvent(new BasedataEdit(), "A");
        MemberF7FuzzySearch.getLookUpList(MemberF7ServiceHelper.getInstance().getBaseDataInfoByBusModel(81L, "Account", f7Parameter)).handleData(search);
        // Ids are compared as a printed list, so the order of the returned rows matters too.
        assertEquals("[1201, 1202]", search.getQueryData().stream().map(row -> row.get("id")).collect(Collectors.toList()).toString());
    }
}
