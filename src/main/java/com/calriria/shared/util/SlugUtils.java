/*
 * Turns display names into lowercase ASCII identifiers, used on their own or after a prefix to
 * name a tenant database.
 */
package com.calriria.shared.util;

import java.text.Normalizer;
import java.util.Locale;

public final class SlugUtils {

    private SlugUtils() {
    }

    /**
     * Lower case, accents dropped, every run of other characters one "_", none at either end:
     * "Clinique Léman & Co" gives "clinique_leman_co".
     */
    public static String toSlug(String name) {
        // NFD splits each accented letter into a base letter plus combining marks (\p{M}), and
        // those marks are then removed, so é becomes e.
        String ascii = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return ascii.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
    }

    public static String toTenantDatabaseName(String name, String prefix) {
        // The prefix is prepended as it is and is not slugged. A name made only of punctuation
        // slugs to empty, which leaves the prefix alone.
        return prefix + toSlug(name);
    }
}
