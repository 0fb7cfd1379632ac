/* Replacement for the Adobe mobile SDK (see MobileCore): the Signal extension, registered with the core. */
package com.adobe.marketing.mobile;

public final class Signal {
    private Signal() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension(Signal.class);
    }
}
