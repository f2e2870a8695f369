/*
 * Loads a model with two dimensions and per-user member rights, builds its model cache, then calls
 * ExcelDimension directly with a map holding modelId. Each test calls model() first, which also
 * sets the request's user to 7.
 */
package kd.epm.eb.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;

import org.junit.jupiter.api.Test;

/**
 * The dimension services behind the Excel add-in: the dimensions of a model, and the members a
 * user who manages no model may read and write.
 */
public class ExcelDimensionTest {

    /**
     * No epm_modelmanager row is loaded, so user 7 manages no model. The cache is built only after
     * the rows are loaded.
     */
    private static void model() {
        HostData.reset();
        RequestContext.get().setUserId("7");
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_dimension\":[{\"id\":12,\"number\":\"Account\",\"name\":\"Account\",\"shortnumber\":\"A\",\"model\":1,\"dseq\":2,\"membermodel\":\"epm_accountmembertree\"},"
                + "{\"id\":11,\"number\":\"Entity\",\"name\":\"Entity\",\"shortnumber\":\"E\",\"model\":1,\"dseq\":1,\"membermodel\":\"epm_entitymembertree\"}],"
                + "\"epm_entitymembertree\":[{\"id\":101,\"number\":\"E1\",\"name\":\"Org 1\",\"model\":1},{\"id\":102,\"number\":\"E2\",\"name\":\"Org 2\",\"model\":1}],"
                + "\"epm_accountmembertree\":[{\"id\":201,\"number\":\"A1\",\"name\":\"Sales\",\"model\":1}],"
                + "\"eb_dimmembperm\":[{\"id\":1,\"model\":1,\"dimension\":\"Entity\",\"user\":7,\"member\":102,\"permtype\":2},"
                + "{\"id\":2,\"model\":1,\"dimension\":\"Account\",\"user\":7,\"member\":201,\"permtype\":1}]}");
        ModelCacheContext.getOrCreate(1L, true);
    }

    @Test
    public void dimensionsOfTheModelInIdOrder() {
        model();
        // Account is loaded before Entity, so the expected Entity, Account order comes from
        // sorting: Entity has id 11 and dseq 1, while Account has id 12 and dseq 2.
        assertEquals(Arrays.asList("Entity", "Account"), new ExcelDimension().getDimensionByModelId(Map.of("modelId", 1L)).stream()
                .map(ExcelDimensionEntity::getNumber).collect(Collectors.toList()));
    }

    @Test
    public void membersTheUserMayReadAndWrite() {
        model();
        // Member 102 (E2) has permtype 2 and comes back writable, and member 201 (A1) has permtype
        // 1 and comes back read-only. E1 has no right row and does not appear.
        assertEquals(Arrays.asList("Entity:E2:true", "Account:A1:false"), new ExcelDimension().getUserPermissionMember(Map.of("modelId", 1L))
                .stream().map(right -> right.getDimensionNumber() + ":" + right.getMemberNumber() + ":" + right.getWrite())
                .collect(Collectors.toList()));
    }
}
