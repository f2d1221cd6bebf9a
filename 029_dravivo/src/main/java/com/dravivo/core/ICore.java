/*
 * Declares the public contract of the core runtime, with declarations only and no behaviour. It
 * covers access to configuration, loggers and a system context, creation of identifiers and
 * subtype checks, the object lifecycle of instantiate, commit and delete, retrieval by id, XPath
 * or OQL, and user counts. Some overloads declare the checked CoreException and others of the same
 * name do not, so a caller's error handling depends on which overload it picks.
 */
package com.dravivo.core;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.basis.objectmanagement.DravivoIdentifier;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.util.List;
import java.util.Map;

/**
 * The core of the runtime: objects, retrieval, transactions and sessions. The full interface is
 * com.dravivo.core.internal.ICore.
 */
public interface ICore {
  Configuration getConfiguration();
  String getXASId();
  ILogNode getLogger(String name);
  Context createSystemContext();

  DravivoIdentifier createDravivoIdentifier(long guid);
  DravivoIdentifier createDravivoIdentifier(String guid);
  /**
   * The supertype comes first and the type being tested second. The two String-based overloads
   * express the same check with a qualified class name, and with either a short typeHash or a type
   * name for the tested side.
   */
  boolean isSubClassOf(IMetaObject superObject, IMetaObject objectType);
  boolean isSubClassOf(String superClass, short typeHash);
  boolean isSubClassOf(String superClass, String objectType);

  IDravivoObject instantiate(IContext context, String objectType);
  /**
   * The commit overloads differ in two ways: they take one object or a list, and some add an int
   * queryTimeout. The list forms give back a List of objects, not a single one.
   */
  IDravivoObject commit(IContext context, IDravivoObject mxObject);
  List<IDravivoObject> commit(IContext context, List<IDravivoObject> mxObjects);
  IDravivoObject commit(IContext context, IDravivoObject mxObject, int queryTimeout);
  List<IDravivoObject> commit(IContext context, List<IDravivoObject> objects, int queryTimeout);
  IDravivoObject commitWithoutEvents(IContext context, IDravivoObject mxObject);
  IDravivoObject commitWithoutEvents(IContext context, IDravivoObject mxObject, int queryTimeout);
  List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> mxObjects);
  List<IDravivoObject> commitWithoutEvents(IContext context, List<IDravivoObject> mxObjects, int queryTimeout);
  /**
   * The delete overloads take the objects as varargs or as a list. They can add a retry count, or
   * a useDeleteBehavior flag on the list form, and they report the outcome as a boolean.
   */
  boolean delete(IContext context, IDravivoObject... dravivoObjects);
  boolean delete(IContext context, int retries, IDravivoObject... objects);
  boolean delete(IContext context, List<IDravivoObject> objectList);
  boolean delete(IContext context, List<IDravivoObject> objectList, boolean useDeleteBehavior);

  IDravivoObject retrieveId(IContext context, IDravivoIdentifier id);
  List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids) throws CoreException;
  /**
   * amount and offset select one page of the matching objects, and sort is a String-to-String map.
   */
  List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids, int amount, int offset, Map<String, String> sort) throws CoreException;
  List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery, int amount, int offset, Map<String, String> sort) throws CoreException;
  /**
   * Unlike the paged overloads, this short form declares no CoreException, so callers need no
   * checked handler for it.
   */
  List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery);
  List<IDravivoObject> retrieveXPathQuery(IContext context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth) throws CoreException;
  /**
   * Returns rows in an IDataTable instead of objects. shouldRetrieveCount asks for the total row
   * count alongside the page.
   */
  IDataTable retrieveXPathSchemaRaw(IContext context, String xpathQuery, boolean shouldRetrieveCount, IRetrievalSchema retrievalSchema);
  /**
   * A request built here can be filled in and passed to retrieveOQLDataTable(context, request).
   * That overload declares no checked exception, while both String-query overloads do.
   */
  OQLTextGetRequest createOQLTextGetRequest();
  DataTable retrieveOQLDataTable(IContext context, String oqlQuery, int amount, int offset) throws CoreException;
  DataTable retrieveOQLDataTable(IContext context, IGetRequest request);
  DataTable retrieveOQLDataTable(IContext context, String oqlQuery) throws CoreException;

  /**
   * The anonymous flag selects whether anonymous sessions are counted.
   */
  long getConcurrentUserCount(boolean anonymous);
  long getNamedUserCount();
}
