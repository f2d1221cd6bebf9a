/*
 * Core runtime exception for security failures, carrying only a message.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.CoreRuntimeException;

public class SecurityRuntimeException extends CoreRuntimeException {
  public SecurityRuntimeException(String message) { super(message); }
}
