/* Replacement for the Adobe mobile SDK (see MobileCore): the UserProfile extension, registered with the core. */
package com.adobe.marketing.mobile;

public final class UserProfile {
    private UserProfile() {
    }

    public static void registerExtension() throws InvalidInitException {
        MobileCore.registerExtension(UserProfile.class);
    }
}
