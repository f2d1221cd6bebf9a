/*
 * Collects validation failures for one object, identified by a guid. It stores a message per
 * member name and, in a separate map, the list of failed IDataValidation entries per member. Both
 * maps keep insertion order, and adding the same member name again replaces its earlier entry.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.systemwideinterfaces.core.meta.IDataValidation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The validation messages of one object (by guid), keyed by member name.
 */
public class DataValidationInfo {
  private final long guid;
  private final Map<String, String> errorFields = new LinkedHashMap<>();
  private final Map<String, List<? extends IDataValidation>> failedValidations = new LinkedHashMap<>();

  public DataValidationInfo(long guid) { this.guid = guid; }

  public long guid() { return guid; }

  /**
   * Returns the live map, not a copy, so changes made by the caller affect this object.
   */
  public Map<String, String> errorFields() { return errorFields; }

  public Map<String, List<? extends IDataValidation>> failedValidations() { return failedValidations; }

  public void addErrorField(String memberName, String message) { errorFields.put(memberName, message); }

  public void addErrorField(String memberName, List<? extends IDataValidation> validations) {
    failedValidations.put(memberName, validations);
  }

  /**
   * Fills both maps for one member. The two-argument forms fill only one map, so a member can
   * appear in one map and not the other.
   */
  public void addErrorField(String memberName, String message, List<? extends IDataValidation> validations) {
    addErrorField(memberName, message);
    addErrorField(memberName, validations);
  }
}
