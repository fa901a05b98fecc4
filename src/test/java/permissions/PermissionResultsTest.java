package permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PermissionResultsTest {

    @Test
    public void defaultsConstructorsReplaceTheMaskedArguments() {
        // Mask 28 (as the permission use cases pass it) defaults canceled, rationale and denial.
        PermissionResult result = new PermissionResult("p", false, true, true, DenialState.PERMANENTLY_DENIED, true, 28, null);
        assertFalse(result.canceled);
        assertFalse(result.needsRationale());
        assertEquals(DenialState.UNKNOWABLE, result.getPermanentlyDenied());
        assertTrue(result.isIrrelevantToTargetApi());

        PermissionResults results = new PermissionResults(7, result, true, 5, null);
        assertNull(results.requestCode);
        assertFalse(results.wasUserPrompted());
    }

    @Test
    public void onlyPermanentDenialsCountAsPermanentlyDenied() {
        PermissionResult permanent = new PermissionResult("a", false, false, false, DenialState.PERMANENTLY_DENIED);
        PermissionResult unknown = new PermissionResult("b", false, false, false);
        PermissionResults results = new PermissionResults(1, kotlin.collections.SetsKt.setOf(permanent, unknown), true);
        assertEquals(1, results.getPermanentlyDenied().size());
        assertEquals(2, results.getDenied().size());
    }
}
