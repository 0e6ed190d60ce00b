/*
 * Checks Version's numeric comparison, its handling of blank text and its in-place patch
 * increment.
 */
package uk.q3c.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionTest {

    @Test
    public void comparesNumericallyAndAnyVersionIsLaterThanNull() {
        // Parts compare as numbers, so 10 beats 9 where text order would not.
        assertTrue(new Version("1.10.0").isLaterThan(new Version("1.9.0")));
        assertTrue(new Version("2.0.0").isLaterThan(new Version("1.9.9")));
        assertFalse(new Version("1.2.3").isLaterThan(new Version("1.2.3")));
        assertFalse(new Version("1.2.3").isLaterThan(new Version("1.2.10")));
        assertTrue(new Version("0.0.1").isLaterThan(new Version(null)));
        // Blank text is a null value, and a null value is never later than anything.
        assertFalse(new Version(" ").isLaterThan(new Version(null)));
    }

    @Test
    public void blankIsNullValueReadAsEmpty() {
        assertTrue(new Version("").isNullValue());
        assertEquals("", new Version(null).get());
        assertTrue(new Version("1.0.0").isNotNullValue());
    }

    @Test
    public void incrementsPatchInPlace() {
        Version version = new Version("1.2.9");
        version.incrementPatchVersion();
        // Patch 9 plus one gives 10; nothing carries into the minor part.
        assertEquals("1.2.10", version.get());
    }
}
