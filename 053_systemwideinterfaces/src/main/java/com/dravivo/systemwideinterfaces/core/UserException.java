// Public API interface, written from its callers in this tree (the package was missing).
package com.dravivo.systemwideinterfaces.core;

import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class UserException extends DravivoRuntimeException {
  public enum ExceptionCategory { Custom, DataValidation, DeletePrevention, Security }

  /**
   * Fixed at construction; the DataValidationInfo constructor always sets DataValidation.
   */
  private final ExceptionCategory category;
  private final DataValidationInfo dataValidationInfo;

  public UserException(ExceptionCategory category, String message) { this(category, message, null); }

  public UserException(ExceptionCategory category, String message, Throwable cause) {
    super(message, cause);
    this.category = category;
    // Exceptions built from a category and message carry no validation details, so
    // getDataValidationFeedback returns null for them.
    this.dataValidationInfo = null;
  }

  /**
   * The message is fixed and there is no cause; the validation details travel in
   * dataValidationInfo, not in the message text.
   */
  public UserException(DataValidationInfo dataValidationInfo) {
    super("Data validation failed");
    this.category = ExceptionCategory.DataValidation;
    this.dataValidationInfo = dataValidationInfo;
  }

  public ExceptionCategory getCategory() { return category; }

  public DataValidationInfo getDataValidationFeedback() { return dataValidationInfo; }
}
