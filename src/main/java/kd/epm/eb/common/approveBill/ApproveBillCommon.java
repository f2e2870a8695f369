package kd.epm.eb.common.approveBill;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.epm.eb.common.approveBill.Entity.ApproveBillRptTemp;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;

/** Reads the reports of a submission. */
public class ApproveBillCommon {

    public static Set<Long> getTempIds(Collection<ApproveBillRptTemp> rptTemps) {
        Set<Long> ids = new LinkedHashSet<>(16);
        rptTemps.forEach(rptTemp -> ids.add(rptTemp.getTempId()));
        return ids;
    }

    /** The report ids of the submission that belong to the template. */
    public static Set<Long> getRptIds(Collection<ApproveBillRptTemp> rptTemps, Long tempId) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            if (tempId.equals(rptTemp.getTempId())) {
                ids.add(rptTemp.getRptId());
            }
        }
        return ids;
    }

    /** The approve bills the reports are in; a report without one (id 0 or none) adds nothing. */
    public static Set<Long> getApproveBillIds(Collection<ApproveBillRptTemp> rptTemps) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (ApproveBillRptTemp rptTemp : rptTemps) {
            Long billId = rptTemp.getApproveBillId();
            if (billId != null && billId != 0L) {
                ids.add(billId);
            }
        }
        return ids;
    }

    /** The submitted organisation as an entity member, or null. */
    public static Member getOrgMember(ApproveBillSubMitInfo rptInfo, IModelCacheHelper modelCache) {
        Long orgId = rptInfo.getSubmitDims() == null ? null : rptInfo.getSubmitDims().getOrgId();
        return orgId == null ? null : modelCache.getMember(SysDimensionEnum.Entity.getNumber(), orgId);
    }

    public static void log(String message, Log log) {
        log.info("approveBill: " + message);
    }
}
