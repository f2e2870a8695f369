/*
 * Checks that ReportProcessAggService picks report processes by template-entity pair and by
 * period, data type and version, and that the result survives a round trip through DataSetHelper's
 * cache and paging. Host data is reset and loaded first, then model 1's cache is built from it,
 * and only then is the service asked. That order matters, since the cache is read from the loaded
 * rows. The five stored processes are set up so that each excluded one fails exactly one
 * condition.
 */
package kd.epm.eb.common.reportprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.data.HostData;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.formplugin.reportscheme.helper.DataSetHelper;

import org.junit.jupiter.api.Test;

/**
 * Report preparation: the processes of the assigned template-entity pairs (an org range widening a
 * pair to the entity's descendants, without the entity itself) in the chosen period, data type and
 * version, paged through the cached list the preparation list shows.
 */
public class ReportProcessAggServiceTest {

    @Test
    public void listsTheProcessesOfThePairsInTheChosenDimensions() {
        HostData.reset();
        // Entity 100 (E) is the parent of 101 (E1) and 102 (E2), by parent and longnumber.
        // Processes 1001 and 1002 sit on E's children under template 9001 and version 301. 1003 is
        // template 9002 on E1, while the 9002 pair names E2. 1004 differs only in having version
        // 302, and 1005 is on E itself.
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_dimension\":[{\"id\":11,\"number\":\"Entity\",\"membermodel\":\"epm_entitymembertree\",\"model\":1,\"dseq\":1}],"
                + "\"epm_entitymembertree\":[{\"id\":100,\"number\":\"E\",\"model\":1,\"longnumber\":\"E\"},"
                + "{\"id\":101,\"number\":\"E1\",\"model\":1,\"parent\":100,\"longnumber\":\"E!E1\"},"
                + "{\"id\":102,\"number\":\"E2\",\"model\":1,\"parent\":100,\"longnumber\":\"E!E2\"}],"
                + "\"eb_reportprocess\":["
                + "{\"id\":1001,\"model\":1,\"template\":9001,\"entity\":101,\"period\":201,\"datatype\":401,\"version\":301,\"status\":\"1\"},"
                + "{\"id\":1002,\"model\":1,\"template\":9001,\"entity\":102,\"period\":201,\"datatype\":401,\"version\":301,\"status\":\"2\"},"
                + "{\"id\":1003,\"model\":1,\"template\":9002,\"entity\":101,\"period\":201,\"datatype\":401,\"version\":301,\"status\":\"1\"},"
                + "{\"id\":1004,\"model\":1,\"template\":9001,\"entity\":101,\"period\":201,\"datatype\":401,\"version\":302,\"status\":\"1\"},"
                + "{\"id\":1005,\"model\":1,\"template\":9001,\"entity\":100,\"period\":201,\"datatype\":401,\"version\":301,\"status\":\"1\"}]}");
        ModelCacheContext.getOrCreate(1L, true);
        // By the expectation below, the first pair, with a third argument, yields E1 and E2 but
        // not E. The second pair, with null, yields nothing, because no 9002 process is on entity
        // 102.
        List<TemplateEntityDto> pairs = Arrays.asList(new TemplateEntityDto(9001L, 100L, 40), new TemplateEntityDto(9002L, 102L, null));

        // 201, 401 and 301 equal the period, datatype and version values of the stored rows, which
        // is why 1004, with version 302, drops out.
        List<ReportProcess> processes = ReportProcessAggService.getInstance()
                .getReportProcessList(new BaseRptProcessRequest(1L, null, 201L, 401L, 301L, pairs));
        String cacheId = DataSetHelper.cacheToDataSet(processes);
        // A page from offset 0 of size 10 holds both results, so the whole list is compared.
        List<ReportProcess> page = DataSetHelper.getListDataFromCache(cacheId, 0, 10);

        // Entries are sorted before comparing because the service's return order is not asserted.
        // Each entry joins id, entity and status, so 1002 on entity 102 with status 2 gives
        // 1002:102:2.
        assertEquals(Arrays.asList("1001:101:1", "1002:102:2"), page.stream()
                .map(p -> p.getId() + ":" + p.getEntityId() + ":" + p.getStatus()).sorted().collect(Collectors.toList()));
    }
}
