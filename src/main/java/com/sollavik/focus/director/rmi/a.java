package com.sollavik.focus.director.rmi;

/**
 * The core's stub that ServiceControl loads by name to stop a running director core.
 */
public class a {

    /**
     * A new instance on every call; it holds no state.
     */
    public static a getInstance() {
        return new a();
    }

    /**
     * Asks the running core to stop; throws if no core answers.
     */
    public void shutdown() throws Exception {
        // Goes through Director.getInstance, which probes the service and looks it up again if
        // needed.
        Director.getInstance().shutdown();
    }
}
