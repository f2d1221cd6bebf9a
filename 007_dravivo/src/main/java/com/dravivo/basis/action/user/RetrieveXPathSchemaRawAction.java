package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.GetRequest$;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

import scala.Option;

/**
 * Runs an XPath retrieve against the connection bus and returns the raw table, with options for
 * count, distinct results, limited XPath and relaxed security checks.
 */
public class RetrieveXPathSchemaRawAction extends UserAction<IDataTable> {

	private final ConnectionBus connectionBus;

	private final String xpathQuery;
	private final Map<String, Object> variables;
	
	private final boolean shouldRetrieveCount;
	private final boolean disableSecurity;
	private final RetrievalSchema retrievalSchema;

	private LocalComponent component;

	/**
	 * These flags default to false and are only changed through setters or the limitedXPath
	 * constructors, so they must be set before executeAction.
	 */
	private boolean checkOnlyReadAccess;

	private boolean doNotRestrictResultsBySecurity;

	private boolean limitedXPath;

	/**
	 * Defaults to 0 unless setQueryExecutionTimeout is called before execution.
	 */
	private int queryExecutionTimeout;
	
	/**
	 * Retrieves an xpath query for the given context (and arguments)
	 * 
	 * @param context The context for the retrieve (and auth)
	 * @param xpathQuery The xpath query
	 * @param variables The xpath arguments
	 * @param retrievalSchema The schema for the retrieval
	 * @param returnCount If true, the amount of objects will be returned
	 * @param disableSecurity If true, security will be disabled during this retrieve
	 */
	public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, Map<String, Object> variables,
			boolean returnCount, boolean disableSecurity, RetrievalSchema retrievalSchema) {
		super(context);

		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		
		if (retrievalSchema == null)
			throw new IllegalArgumentException("RetrievalSchema should not be null");
		
		component = context.getSession().getComponent();
		connectionBus = component.connectionBus();
		
		this.xpathQuery = xpathQuery;
		this.variables = variables;
		this.shouldRetrieveCount = returnCount;
		this.disableSecurity = disableSecurity;
		this.retrievalSchema = retrievalSchema;
		
		setMetaInfo(new JSONObject()
			.put("type", "RetrieveXPathSchemaRawAction")
			.put("xpath", xpathQuery)
			.put("returnsCount", shouldRetrieveCount)
			.put("amount", retrievalSchema.getAmount())
			.put("offset", retrievalSchema.getOffset())
			.put("sort", (Object) retrievalSchema.getSortExpressions())
		);
	}

	public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, boolean returnCount, boolean disableSecurity,
			RetrievalSchema retrievalSchema, boolean limitedXPath) {
		this(context, xpathQuery, Collections.emptyMap(), returnCount, disableSecurity, retrievalSchema);
		// Assigned after delegation, so the delegated constructor always sees false; this only
		// matters because it is read later, at execution.
		this.limitedXPath = limitedXPath;
	}
	
	/**
	 * Retrieves an xpath query for the given context (and arguments)
	 * 
	 * @param context The context for the retrieve (and auth)
	 * @param xpathQuery The xpath query
	 * @param variables The xpath arguments
	 * @param offset The offset for the result (for paging)
	 * @param amount The max amount of returned objects (for paging)
	 * @param sort The sorting for the resultset, can contain paths with associations (and attribute of associations)
	 * @param retrievalSchema The schema for the retrieval
	 * @param returnCount If true, the amount of objects will be returned
	 * @param disableSecurity If true, security will be disabled during this retrieve
	 */
	public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, Map<String, Object> variables,
			boolean returnCount, boolean disableSecurity, RetrievalSchema retrievalSchema, int offset, int amount,
			Map<String, String> sort) {
		super(context);

		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		
		if (sort == null)
			throw new IllegalArgumentException("Sort should not be null");
		
		component = context.getSession().getComponent();
		connectionBus = component.connectionBus();
		
		this.xpathQuery = xpathQuery;
		this.variables = variables;
		this.shouldRetrieveCount = returnCount;
		this.disableSecurity = disableSecurity;
		this.retrievalSchema = retrievalSchema;
		
		// retrievalSchema is not null-checked here, so a null schema throws NullPointerException
		// on this line.
		retrievalSchema.setOffset(offset);
		retrievalSchema.setAmount(amount);
		for (Map.Entry<String, String> s: sort.entrySet()) {
			// Only exactly "asc" is ascending; every other value, including null-free variants
			// like "ASC", gives descending.
			retrievalSchema.addSortExpression(s.getKey(), s.getValue().equals("asc") ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC);
		}
		
		setMetaInfo(new JSONObject()
			.put("type", "RetrieveXPathSchemaRawAction")
			.put("xpath", xpathQuery)
			.put("returnsCount", returnCount)
			.put("amount", amount)
			.put("offset", offset)
			.put("sort", (Object) sort)
		);
	}

	public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, boolean returnCount, boolean disableSecurity,
			RetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort, boolean limitedXPath) {
		this(context, xpathQuery, Collections.emptyMap(), returnCount, disableSecurity, retrievalSchema, offset, amount, sort);
		this.limitedXPath = limitedXPath;
	}

	@Override
	public DataTable executeAction() throws Exception {
		return retrieveXPathSchemaRaw(getContext(), xpathQuery, shouldRetrieveCount, retrievalSchema);
	}

	/**
	 * @param context The execution context
	 * @param xpathQuery The xpath query to execute
	 * @param returnCount If true, the amount of objects will be returned
	 * @param retrievalSchema The schema for the retrieval
	 * 
	 * @return The data table, or null if the query result is not valid
	 * 
	 */
	public DataTable retrieveXPathSchemaRaw(IContext context, String xpathQuery, boolean returnCount, RetrievalSchema retrievalSchema) 
			throws ConnectionBusException, CoreException {
		DataTable result = null;
		
		XPathTextGetRequest request = limitedXPath ? connectionBus.createLimitedXPathTextGetRequest() : connectionBus.createXPathTextGetRequest();
		if (request != null) {
			request.setRetrieveCount(returnCount);
			request.setQuery(xpathQuery);
			
			// variables must not be null; the limitedXPath constructors pass an empty map so no
			// parameter map is built.
			if (!variables.isEmpty()) {
				IParameterMap params = request.createParameterMap();
				variables.forEach((k, v) -> params.put(k, v)); //NOSONAR
				
				request.setParameters(params);
			}
			
			request.setQueryTimeout(queryExecutionTimeout);			
			
			// Distinct retrieves return raw rows rather than entities, since distinct column
			// values may not map to whole objects.
			if (retrievalSchema != null && retrievalSchema.isDistinct()) {
				request.setResultType(ResultType.RAW);
			}
			else {
				request.setResultType(ResultType.ENTITY);
			}
			
			request.setRetrievalSchema(retrievalSchema);
			// disableSecurity turns off security for the whole request, independent of the
			// read-access and restriction flags below.
			request.setSecurityDisabled(disableSecurity);
			
			if (checkOnlyReadAccess) {
				request.setAccessRightsToRetrieve(GetRequest$.MODULE$.ReadAccess());
			}
			
			if (doNotRestrictResultsBySecurity) {
				request.setDoNotRestrictResultsBySecurity(true);
			}
			
			Option<DataTable> queryResult = connectionBus.doRequest(context, request);
			
			if (queryResult.nonEmpty()){
				result = queryResult.get();
			}
			else {
				// An invalid result is only logged at debug level and returned as null; callers
				// must handle null.
				component.core().getLogger("Core").debug("Query result is not valid.");
			}
		}
		else {
			throw new CoreException("Connectionbus could not create a valid request");
		}
		
		return result;
	}
	
	/**
	 * This could be used to bypass Dravivo Access Rights and return everything that user has READ access to
	 * @param checkOnlyReadAccess
	 */
	public void setCheckOnlyReadAccess(boolean checkOnlyReadAccess) {
		this.checkOnlyReadAccess = checkOnlyReadAccess;
	}

	/**
	 * This could be used to bypass Dravivo Access Rights and return everything even WRITE entities that user has READ access to
	 */
	public final void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity) 
	{
		this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
	}

	public void setQueryExecutionTimeout(int timeout) {
		queryExecutionTimeout = timeout;
	}
	
}
