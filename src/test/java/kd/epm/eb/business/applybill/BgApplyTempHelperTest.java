/*
 * Loads three active schemes of list 9 with sequences 1 to 3. The test drives BgApplyTempHelper
 * and reads each result back through QueryServiceHelper.
 */
package kd.epm.eb.business.applybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.data.HostData;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.applybill.util.BgApplyTempHelper;

/**
 * Apply-template schemes of one list: next sequence, moving up and down, closing.
 */
public class BgApplyTempHelperTest {

    /**
     * Reads one scheme's stored schemeseq by its id.
     */
    private static int seq(long id) {
        return QueryServiceHelper.queryOne("eb_bgapplyscheme", "schemeseq", new QFilter[] {new QFilter("id", "=", id)}).getInt("schemeseq");
    }

    @Test
    public void orderAndCloseSchemes() {
        HostData.reset();
        HostData.loadJsonText("{\"eb_bgapplyscheme\":[{\"id\":1,\"number\":\"S1\",\"schemelist\":9,\"schemeseq\":1,\"isactive\":\"1\"},"
                + "{\"id\":2,\"number\":\"S2\",\"schemelist\":9,\"schemeseq\":2,\"isactive\":\"1\"},"
                + "{\"id\":3,\"number\":\"S3\",\"schemelist\":9,\"schemeseq\":3,\"isactive\":\"1\"}]}");
        BgApplyTempHelper helper = BgApplyTempHelper.getInstance();
        // The highest sequence in list 9 is 3, so the next is 4; list 0 has no schemes and gets 1.
        assertEquals(4, helper.queryApplySchemeMaxSeq(9L));
        assertEquals(1, helper.queryApplySchemeMaxSeq(0L));
        // Moving scheme 3 up swaps it with scheme 2, so 3 takes sequence 2 and 2 takes 3.
        assertTrue(helper.up(9L, 3L));
        assertEquals(2, seq(3));
        assertEquals(3, seq(2));
        // Scheme 1 is already first, so it cannot move up and up returns false.
        assertFalse(helper.up(9L, 1L));
        // The order is now 1, 3, 2, so moving 1 down swaps it with 3, which takes sequence 1.
        assertTrue(helper.down(9L, 1L));
        assertEquals(1, seq(3));
        // Closing is stored as isactive "0".
        helper.setApplySchemeClosed(new Long[] {2L}, true);
        assertEquals("0", QueryServiceHelper.queryOne("eb_bgapplyscheme", "isactive", new QFilter[] {new QFilter("id", "=", 2L)}).getString("isactive"));
    }
}
