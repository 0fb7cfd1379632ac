/*
 * Declares one method that requests push permission and reports the outcome through a Boolean
 * callback.
 */
package com.ralratia

interface RNRalraTiaManagerInterface {
  fun requestPushPermission(callback: (Boolean) -> Void)
}
