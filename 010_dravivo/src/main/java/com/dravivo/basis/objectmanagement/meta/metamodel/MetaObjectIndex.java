/*
 * Describes an index as an ordered list of primitive columns, each with a sort direction, together
 * with the model GUID it belongs to.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.systemwideinterfaces.core.meta.IMetaObjectIndex;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MetaObjectIndex implements IMetaObjectIndex
{
  /**
   * The LinkedHashMap keeps columns in insertion order; adding a primitive again updates its
   * direction but keeps its original position.
   */
  private final Map<IMetaPrimitive, Boolean> attributes = new LinkedHashMap<>();
  private UUID modelGUID;


  public List<IMetaPrimitive> getAttributes()
  {
    // Returns a fresh copy, so callers who change the list do not alter the index.
    return new ArrayList<>(this.attributes.keySet());
  }

  public void addAttribute(MetaPrimitive metaPrimitive)
  {
    addAttribute(metaPrimitive, true);
  }

  public void addAttribute(IMetaPrimitive metaPrimitive, boolean ascending)
  {
    this.attributes.put(metaPrimitive, ascending);
  }


  public boolean isAttributeAscending(IMetaPrimitive metaPrimitive)
  {
    // A primitive that is not in the index reports ascending.
    return this.attributes.getOrDefault(metaPrimitive, true).booleanValue();
  }

  public void setModelGUID(UUID modelGUID)
  {
    this.modelGUID = modelGUID;
  }


  public UUID getModelGUID()
  {
    return this.modelGUID;
  }
}
