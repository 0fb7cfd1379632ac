/* Replacement for the Adobe mobile SDK (see MobileCore): the Media extension, registered with the core. */
package com.adobe.marketing.mobile;

public final class Media {
    private Media() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension(Media.class);
    }
}
