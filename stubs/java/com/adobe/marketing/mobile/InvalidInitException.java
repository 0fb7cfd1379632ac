/* Replacement for the Adobe mobile SDK (see MobileCore): an extension that could not join the core. */
package com.adobe.marketing.mobile;

public class InvalidInitException extends Exception {
    public InvalidInitException(String message) {
        super(message);
    }
}
