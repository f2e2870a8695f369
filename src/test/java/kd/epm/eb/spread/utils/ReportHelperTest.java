/*
 * Checks ReportHelper.isRptSchemeClosed against two report schemes and their assignments inserted
 * into the epm route. Given an assignment id, it reports true only when the assigned scheme's
 * status is '0'. An unknown assignment id or a null id gives false, not an exception.
 */
package kd.epm.eb.spread.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.data.HostData;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 12: a report scheme with status 0 is closed for the reports assigned to it.
 */
public class ReportHelperTest {

    @BeforeEach
    public void schemes() {
        HostData.reset();
        // Status is stored as text: scheme 1 has '0' (closed) and scheme 2 has '1'.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_rptscheme (fid, fstatus) values (1, '0'), (2, '1')");
        // Assignment 10 points to scheme 1 and assignment 20 to scheme 2; the method takes the
        // assignment id, not the scheme id.
        DB.execute(DBRoute.of("epm"), "insert into t_eb_schemeassign (fid, fschemeid) values (10, 1), (20, 2)");
    }

    @Test
    public void closedSchemeIsTold() {
        assertTrue(ReportHelper.isRptSchemeClosed(10L));
        assertFalse(ReportHelper.isRptSchemeClosed(20L));
        // Id 99 has no assignment row, so there is no scheme to be closed.
        assertFalse(ReportHelper.isRptSchemeClosed(99L));
        assertFalse(ReportHelper.isRptSchemeClosed(null));
    }
}
