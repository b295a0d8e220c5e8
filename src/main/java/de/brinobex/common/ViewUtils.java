/*
 * Hands out view ids from a thread-safe counter that wraps within 1..0x00FFFFFF.
 */
package de.brinobex.common;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId() {
        while (true) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            // The wrap keeps ids positive and below the top-byte range; after 0x00FFFFFF is handed
            // out, the next id is 1.
            if (newValue > 0x00FFFFFF) {
                newValue = 1; // Roll over to 1, not 0.
            }
            // If another thread changed the counter since the read, the swap fails and the loop
            // retries with the new value.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
