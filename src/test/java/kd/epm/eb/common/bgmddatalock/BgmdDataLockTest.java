package kd.epm.eb.common.bgmddatalock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.data.HostData;
import kd.epm.eb.business.versioncopy.VersionCopyLockEntity;
import kd.epm.eb.business.versioncopy.VersionCopyService;
import kd.epm.eb.common.cache.ModelCacheContext;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Data locks: a version copy locks periods of an entity (bgmd_datalock); the lock cache the report
 * lock controllers read then tells locked cells from free ones.
 */
public class BgmdDataLockTest {

    @BeforeEach
    public void lockTwoMonths() {
        HostData.reset();
        HostData.loadJsonText("{\"epm_model\":[{\"id\":1,\"number\":\"M1\",\"name\":\"M1\"}],"
                + "\"epm_dimension\":[{\"id\":11,\"number\":\"Entity\",\"membermodel\":\"epm_entitymembertree\",\"model\":1,\"dseq\":1},"
                + "{\"id\":12,\"number\":\"BudgetPeriod\",\"membermodel\":\"epm_bperiodmembertree\",\"model\":1,\"dseq\":2},{\"id\":13,\"number\":\"Version\",\"membermodel\":\"epm_versionmembertree\",\"model\":1,\"dseq\":3},"
                + "{\"id\":14,\"number\":\"DataType\",\"membermodel\":\"epm_datatypemembertree\",\"model\":1,\"dseq\":4},{\"id\":15,\"number\":\"AuditTrail\",\"membermodel\":\"epm_audittrialmembertree\",\"model\":1,\"dseq\":5}],"
                + "\"epm_entitymembertree\":[{\"id\":101,\"number\":\"E1\",\"model\":1},{\"id\":102,\"number\":\"E2\",\"model\":1}],"
                + "\"epm_bperiodmembertree\":[{\"id\":201,\"number\":\"FY2024\",\"model\":1}],"
                + "\"epm_versionmembertree\":[{\"id\":301,\"number\":\"V1\",\"model\":1},{\"id\":302,\"number\":\"V2\",\"model\":1}],"
                + "\"epm_datatypemembertree\":[{\"id\":401,\"number\":\"Budget\",\"model\":1}],"
                + "\"epm_audittrialmembertree\":[{\"id\":501,\"number\":\"AT1\",\"model\":1}]}");
        VersionCopyLockEntity lock = new VersionCopyLockEntity();
        lock.setModelId(1L);
        lock.setBusinessModelId(7L);
        lock.setSrcVersionNumber("V1");
        lock.setTarVersionNumber("V2");
        lock.setDataTypeNumbers(Collections.singletonList("Budget"));
        lock.setPeriodNumbers(Arrays.asList("FY2024.M01", "FY2024.M02"));
        lock.setEntityMembers(Collections.singletonList(ModelCacheContext.getOrCreate(1L, true).getMember("Entity", "E1")));
        VersionCopyService.getInstance().doLock(lock);
    }

    private static Map<String, String> cell(String entity, String period) {
        Map<String, String> members = new HashMap<>();
        members.put("Entity", entity);
        members.put("BudgetPeriod", period);
        members.put("Version", "V2");
        members.put("DataType", "Budget");
        members.put("AuditTrail", "AT1");
        members.put("Account", "A1");
        return members;
    }

    @Test
    public void lockedPeriodsOfTheEntityAreLocked() {
        IBgmdDataLockCache cache = BgmdDataLockService.getInstance().getDataLockCache(1L, 7L);
        assertTrue(cache.isDataLock(cell("E1", "FY2024.M02")));
        assertFalse(cache.isDataLock(cell("E1", "FY2024.M03")));
        assertFalse(cache.isDataLock(cell("E2", "FY2024.M01")));
        Map<String, String> noVersion = cell("E1", "FY2024.M01");
        noVersion.remove("Version");
        assertFalse(cache.isDataLock(noVersion));
        assertEquals(0b11 << 10, cache.getEntityPeriodDataLock(new String[]{"V1", "Budget", "AT1", "FY2024.M01", null}).get("E1"));
        assertNull(BgmdDataLockService.getInstance().getDataLockCache(1L, 8L)
                .getEntityPeriodDataLock(new String[]{"V1", "Budget", "AT1", "FY2024.M01", null}));
    }
}
