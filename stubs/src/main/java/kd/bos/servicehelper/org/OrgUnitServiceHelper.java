// Stand-in for the host platform's API: org units, answered from the store entity "bos_org"
// (rows: id, number, name, parent, iscompany).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.data.HostData;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    /** The company the org belongs to: the org itself or its nearest parent marked "iscompany"; empty when none. */
    public static Map<String, Object> getCompanyByAdminOrg(long orgId, boolean includeSelf) {
        Map<String, Object> company = new HashMap<>();
        Set<Long> seen = new HashSet<>();
        DynamicObject org = HostData.find("bos_org", orgId);
        if (org != null && !includeSelf) {
            org = HostData.find("bos_org", org.getLong("parent"));
        }
        while (org != null && seen.add(org.getLong("id"))) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getLong("id"));
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            org = HostData.find("bos_org", org.getLong("parent"));
        }
        return company;
    }
}
