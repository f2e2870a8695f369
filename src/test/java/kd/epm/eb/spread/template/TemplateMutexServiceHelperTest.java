/*
 * Checks the edit lock on a template, keyed by template number and model id, while switching the
 * acting user through RequestContext. User ids 7 and 8 are loaded into HostData's bos_user table
 * so the refusal message can name the holder. lock and unlock return booleans. lockwithTips and
 * checkOtherIsLock throw KDBizException when someone else holds the lock. After each case, user 7
 * unlocks T001; by the rule the case itself checks, that release works only if 7 holds it.
 */
package kd.epm.eb.spread.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.data.HostData;
import kd.bos.exception.KDBizException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 22: one user edits a template at a time; another is refused with the holder's name, and
 * only the holder releases the lock.
 */
public class TemplateMutexServiceHelperTest {

    private static final Long MODEL = 42L;

    /**
     * The table is reset before loading so each case starts from the same two users.
     */
    @BeforeEach
    public void users() {
        HostData.reset();
        HostData.loadJsonText("{\"bos_user\":[{\"id\":7,\"name\":\"Alice\"},{\"id\":8,\"name\":\"Bob\"}]}");
    }

    @AfterEach
    public void release() {
        as("7");
        TemplateMutexServiceHelper.unlock("T001", MODEL);
    }

    /**
     * Every helper call afterwards acts for this user id, so each switch must come before the call
     * it is meant for.
     */
    private static void as(String userId) {
        RequestContext.get().setUserId(userId);
    }

    @Test
    public void secondUserIsRefusedUntilTheHolderUnlocks() {
        as("7");
        assertTrue(TemplateMutexServiceHelper.lock("T001", MODEL));

        as("8");
        // The message must contain both the template number and the holder's name, which comes
        // from id 7 in bos_user.
        KDBizException refused = assertThrows(KDBizException.class, () -> TemplateMutexServiceHelper.lockwithTips("T001", MODEL));
        assertTrue(refused.getMessage().contains("T001") && refused.getMessage().contains("Alice"), refused.getMessage());
        // A non-holder's unlock returns false and leaves Alice's lock in place, as the next check
        // shows.
        assertFalse(TemplateMutexServiceHelper.unlock("T001", MODEL));
        assertThrows(KDBizException.class, () -> TemplateMutexServiceHelper.checkOtherIsLock("T001", MODEL));
        // The lock is per template number: T002 under the same model is free while T001 is held.
        assertTrue(TemplateMutexServiceHelper.lock("T002", MODEL), "another template stays free");
        TemplateMutexServiceHelper.unlock("T002", MODEL);

        as("7");
        // The holder's own check passes without throwing.
        TemplateMutexServiceHelper.checkOtherIsLock("T001", MODEL);
        assertTrue(TemplateMutexServiceHelper.unlock("T001", MODEL));
        // After the holder unlocks, no lock record is left for T001.
        assertEquals(0, TemplateMutexServiceHelper.getLockInfo("T001", MODEL).size());

        as("8");
        // With the roles swapped, user 7 can no longer release, and only user 8 can.
        assertTrue(TemplateMutexServiceHelper.lock("T001", MODEL));
        as("7");
        assertFalse(TemplateMutexServiceHelper.unlock("T001", MODEL));
        as("8");
        assertTrue(TemplateMutexServiceHelper.unlock("T001", MODEL));
    }
}
