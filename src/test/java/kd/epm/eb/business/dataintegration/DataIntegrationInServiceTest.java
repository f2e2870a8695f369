/*
 * Loads the control model plus mapping scheme 41, copy scheme 51, trigger 52 and integration
 * config 61. Config 61 binds target dimension 11 to the source field "org" through mapping 41, and
 * target 12 to "acct,sub" with no mapping. syncData receives the chosen members per dimension, and
 * the tests read its effects back from the host store with HostData.dump. The first test expects a
 * var_org filter in which E1 shows as its source value 1001 and E2 appears as well. The second
 * test rewrites mapping 41 and expects the sync to be refused.
 */
package kd.epm.eb.business.dataintegration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;

/**
 * Inbound integration: the chosen Entity members become an "in" filter on the source field "org",
 * translated through the member mapping scheme (E1 is "1001" in the source system).
 */
public class DataIntegrationInServiceTest {

    @BeforeEach
    public void setUp() throws Exception {
        // The store is reset before loading, so mapping 41 holds the setup data again even after
        // the conflict test has replaced it.
        HostData.reset();
        HostData.loadJson(Paths.get(getClass().getResource("/kd/epm/eb/control/control-model.json").toURI()));
        HostData.loadJsonText("{\"eb_dimmembermapping\":[{\"id\":41,\"number\":\"MAP1\",\"entryentity\":[{\"showbizmember\":\"1001\",\"dimmemnumber\":\"E1\"}]}],"
                + "\"isc_data_copy\":[{\"id\":51,\"number\":\"COPY1\",\"param_entries\":[],\"filter_entries\":[]}],"
                + "\"isc_data_copy_trigger\":[{\"id\":52,\"number\":\"TR1\",\"data_copy\":51}],"
                + "\"eb_integration\":[{\"id\":61,\"number\":\"DI1\",\"modelid\":1,\"triggerid\":52,"
                + "\"dimmapentity\":[{\"dimtarget\":11,\"dimsource\":\"org\",\"dimmembmap\":41},{\"dimtarget\":12,\"dimsource\":\"acct,sub\"}]}]}");
        // Built after the loads, so members() finds E1, E2 and A1 in model 1's cache.
        ModelCacheContext.getOrCreate(1L, true);
    }

    /**
     * Each Entity number is looked up in model 1's cache in argument order, and Account always
     * gets the single member A1, so each test varies only the Entity choice.
     */
    private static Map<String, List<Member>> members(String... entities) {
        IModelCacheHelper model = ModelCacheContext.getOrCreate(1L);
        Map<String, List<Member>> map = new HashMap<>();
        Member[] list = new Member[entities.length];
        for (int i = 0; i < entities.length; i++) {
            list[i] = model.getMember("Entity", entities[i]);
        }
        map.put("Entity", Arrays.asList(list));
        map.put("Account", Collections.singletonList(model.getMember("Account", "A1")));
        return map;
    }

    @Test
    public void chosenMembersBecomeSourceFilter() {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(61L, "eb_integration");
        DataIntegrationInService.getInstance().syncData(config, members("E1", "E2"));
        String runs = HostData.dump("isc_data_copy_execution");
        // The absence of "acct" shows that the Account choice put no filter on the unmapped
        // "acct,sub" source.
        assertTrue(runs.contains("var_org") && runs.contains("1001") && runs.contains("E2") && !runs.contains("acct"), runs);
        // the copy scheme gets its own (empty) filters back
        String copy = HostData.dump("isc_data_copy");
        assertFalse(copy.contains("var_org"), copy);
    }

    @Test
    public void mappingConflictIsRefused() {
        // The same id 41 replaces the mapping: business member "E2" now maps to E9, and choosing
        // E2 is expected to raise KDBizException.
        HostData.loadJsonText("{\"eb_dimmembermapping\":[{\"id\":41,\"number\":\"MAP1\",\"entryentity\":[{\"showbizmember\":\"E2\",\"dimmemnumber\":\"E9\"}]}]}");
        DynamicObject config = BusinessDataServiceHelper.loadSingle(61L, "eb_integration");
        assertThrows(KDBizException.class, () -> DataIntegrationInService.getInstance().syncData(config, members("E2")));
    }
}
