/* Replacement for the Adobe mobile SDK (see MobileCore): the callback MobileCore.start calls. */
package com.adobe.marketing.mobile;

public interface AdobeCallback<T> {
    void call(T value);
}
