package uk.q3c.gradle;

import org.apache.commons.lang.StringUtils;

/**
 * A version such as 1.2.3. A null or blank text makes a null value, which {@link #get()} returns as "".
 */
public class Version {

    private String version;

    public Version(String version) {
        this.version = StringUtils.isBlank(version) ? null : version.trim();
    }

    public boolean isNullValue() {
        return version == null;
    }

    public boolean isNotNullValue() {
        return !isNullValue();
    }

    public String get() {
        return isNullValue() ? "" : version;
    }

    /**
     * Increments the patch part of major.minor.patch, in place
     */
    public void incrementPatchVersion() {
        int[] parts = parts();
        version = parts[0] + "." + parts[1] + "." + (parts[2] + 1);
    }

    /**
     * Compares major, then minor, then patch as numbers. Any version is later than a null value; a null value is
     * later than nothing.
     */
    public boolean isLaterThan(Version other) {
        if (isNullValue()) {
            return false;
        }
        if (other.isNullValue()) {
            return true;
        }
        int[] mine = parts();
        int[] theirs = other.parts();
        for (int i = 0; i < 3; i++) {
            if (mine[i] != theirs[i]) {
                return mine[i] > theirs[i];
            }
        }
        return false;
    }

    private int[] parts() {
        String[] s = get().split("\\.");
        int[] parts = new int[3];
        for (int i = 0; i < 3 && i < s.length; i++) {
            parts[i] = Integer.parseInt(s[i]);
        }
        return parts;
    }

    @Override
    public String toString() {
        return get();
    }
}
