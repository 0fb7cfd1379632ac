/* Replacement for the Adobe mobile SDK (see MobileCore): the MobileServices extension, registered with the core. */
package com.adobe.marketing.mobile;

public final class MobileServices {
    private MobileServices() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension(MobileServices.class);
    }
}
