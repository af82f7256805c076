/*
 * Checks that generated headers pass validation and that two calls for different URLs give
 * different signatures. Blanking or removing any single header, or passing null, must fail
 * validation.
 */
package com.bellebex.sssr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SecurityUtilsTest {

    @Test
    public void headersFailValidationWhenAnyIsMissingOrEmpty() {
        Map<String, String> headers = SecurityUtils.generateSecurityHeaders(
                RuntimeEnvironment.getApplication(), "https://service.example/syindex.php", "UA");
        assertTrue(SecurityUtils.validateHeaders(headers));
        assertNotEquals(headers.get("X-Signature"), SecurityUtils.generateSecurityHeaders(
                RuntimeEnvironment.getApplication(), "https://service.example/other.php", "UA").get("X-Signature"));

        // The keys are copied first because the loop changes the map; each header is blanked, then
        // removed, then restored, so the next round starts from a full set.
        for (String name : headers.keySet().toArray(new String[0])) {
            String value = headers.get(name);
            headers.put(name, "");
            assertFalse(name, SecurityUtils.validateHeaders(headers));
            headers.remove(name);
            assertFalse(name, SecurityUtils.validateHeaders(headers));
            headers.put(name, value);
        }
        assertFalse(SecurityUtils.validateHeaders(null));
    }
}
