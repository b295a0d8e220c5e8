package de.brinobex;

import stubs.server.ODataStandIn;

/**
 * Runs the stand-in OData server of stubs/ for the tests on the port that the manifest names. The
 * running server is kept in the system properties, so that every class loader of the test JVM
 * (Robolectric's sandboxes and the plain one) sees the same server.
 */
public final class StandIn {
    private static final String KEY = "de.brinobex.StandIn";

    public static void start() throws Exception {
        synchronized (System.getProperties()) {
            if (!System.getProperties().containsKey(KEY)) {
                ODataStandIn server = ODataStandIn.start(ODataStandIn.PORT);
                System.getProperties().put(KEY, (Runnable) server::stop);
            }
        }
    }

    public static void stop() {
        synchronized (System.getProperties()) {
            Runnable stop = (Runnable) System.getProperties().remove(KEY);
            if (stop != null) stop.run();
        }
    }
}
