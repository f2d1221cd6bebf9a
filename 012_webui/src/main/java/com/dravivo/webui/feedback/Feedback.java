/*
 * Carries one feedback result: a type, a target, named parameters and a set of object identifiers
 * to return. Subclasses set the protected fields; callers read them through the final getters and
 * add ids through registerObjectToSendBack.
 */
package com.dravivo.webui.feedback;

import com.dravivo.systemwideinterfaces.core.IFeedback;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Feedback implements IFeedback {
  protected Type feedbackType;
  protected TargetType targetType;
  protected Map<String, Object> params;

  private final Set<IDravivoIdentifier> objectsToSendBack = new HashSet();

  /**
   * Starts as NOT_SET aimed at SYSTEM, with an empty, mutable params map.
   */
  public Feedback() {
    this.feedbackType = IFeedback.Type.NOT_SET;
    this.targetType = IFeedback.TargetType.SYSTEM;
    this.params = new HashMap();
  }

  public final Type getType() {
    return this.feedbackType;
  }

  /**
   * Returns the live map, so a caller's changes alter this object and its hash code.
   */
  public final Map<String, Object> getParams() {
    return this.params;
  }

  public final TargetType getTargetType() {
    return this.targetType;
  }

  public final void registerObjectToSendBack(IDravivoIdentifier objectId) {
    this.objectsToSendBack.add(objectId);
  }

  /**
   * Read-only view, so later registrations still show through it. Duplicate ids collapse to one.
   */
  public final Set<IDravivoIdentifier> getObjectIdsToSendBack() {
    return Collections.unmodifiableSet(this.objectsToSendBack);
  }

  /**
   * Only params and type are hashed, matching equals; target type and ids to send back are
   * ignored.
   */
  public int hashCode() {
    int result = 1;

    result = 31 * result + (this.params == null ? 0 : this.params.hashCode());

    result = 31 * result + (this.feedbackType == null ? 0 : this.feedbackType.hashCode());

    return result;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof Feedback))
      return false;
    Feedback other = (Feedback)obj;
    if (this.params == null) {
      if (other.params != null)
        return false;
    }
    else if (!this.params.equals(other.params))
      return false;
    if (this.feedbackType == null) {
      if (other.feedbackType != null)
        return false;
    }
    else if (!this.feedbackType.equals(other.feedbackType))
      return false;
    return true;
  }

  public String toString()
  {
    StringBuilder result = new StringBuilder();
    result.append("feedback type:" + this.feedbackType)
      .append(", target feedback:" + this.targetType)
      .append(", params: (");
    // Each entry adds a trailing ", ", so one param a=1 gives "params: (a:1, )". Keys are cast to
    // String.
    for (Map.Entry e : this.params.entrySet()) {
      result.append(((String)e.getKey()).toString() + ":" + String.valueOf(e.getValue()) + ", ");
    }
    result.append(")");
    return result.toString();
  }
}
