/* Replacement for the Adobe mobile SDK (see MobileCore): the Identity extension, registered with the core. */
package com.adobe.marketing.mobile;

public final class Identity {
    private Identity() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension(Identity.class);
    }
}
