/*
 * Builds and runs an XPath text query on the session component's connection bus and returns the
 * matching rows as a DataTable. The constructors store the query, its variables, the count and
 * security flags and a RetrievalSchema, and record a JSON meta-info summary. executeAction passes
 * the stored fields to retrieveXPathSchemaRaw, which gets a limited or full request from the bus,
 * copies the settings onto it, sends it and unwraps the optional result. The two setters only take
 * effect if called before execution, because their fields are read only while the request is
 * built.
 */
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
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Map;

import scala.Option;

public class RetrieveXPathSchemaRawAction extends UserAction<IDataTable>
{
	private ConnectionBus connectionBus;
	private String xpathQuery;
	private boolean shouldRetrieveCount;
	private boolean disableSecurity;
	private RetrievalSchema retrievalSchema;
	private boolean checkOnlyReadAccess;
	/**
	 * Stays 0 unless setQueryExecutionTimeout is called, and is passed unchanged to the request.
	 */
	private int queryExecutionTimeout;
	private boolean limitedXPath;
	private LocalComponent component;
	/**
	 * The constructors without a variables parameter store an empty map here.
	 */
	private Map<String, Object> variables;

	/**
	 * The delegated call puts limitedXPath before retrievalSchema, matching the next constructor's
	 * parameter order rather than this one's.
	 */
	public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, RetrievalSchema retrievalSchema, boolean limitedXPath)
	{
		this(context, xpathQuery, Collections.emptyMap(), shouldRetrieveCount, disableSecurity, limitedXPath, retrievalSchema);
	}

	/**
	 * Both the query and the schema are required here; the meta-info reads amount, offset and sort
	 * back from the schema as given.
	 */
	public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, Map<String, Object> variables, boolean shouldRetrieveCount, boolean disableSecurity, boolean limitedXPath, RetrievalSchema retrievalSchema)
	{
		super(context);

		//check arguments
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");

		if (retrievalSchema == null)
			throw new IllegalArgumentException("RetrievalSchema should not be null");

		component = context.getSession().getComponent();
		connectionBus = component.connectionBus();

		this.xpathQuery = xpathQuery;
		this.variables = variables;
		this.shouldRetrieveCount = shouldRetrieveCount;
		this.disableSecurity = disableSecurity;
		this.limitedXPath = limitedXPath;
		this.retrievalSchema = retrievalSchema;

		setMetaInfo(new JSONObject().put("type", "RetrieveXPathSchemaRawAction").put("xpath", xpathQuery).put("returnsCount", shouldRetrieveCount).put("amount", retrievalSchema.getAmount())
				.put("offset", retrievalSchema.getOffset()).put("sort", (Object) retrievalSchema.getSortExpressions()));
	}

	/**
	 * Uses no variables, and limitedXPath keeps its default of false.
	 */
	public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, RetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort)
	{
		this(context, xpathQuery, Collections.emptyMap(), shouldRetrieveCount, disableSecurity, retrievalSchema, offset, amount, sort);
	}

	/**
	 * The caller's schema is changed in place: offset and amount overwrite its own, and each sort
	 * entry is appended as a sort expression.
	 */
	public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, Map<String, Object> variables, boolean shouldRetrieveCount, boolean disableSecurity,
	                                    RetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort)
	{
		super(context);

		//check arguments
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");

		if (sort == null)
			throw new IllegalArgumentException("Sort should not be null");

		component = context.getSession().getComponent();
		connectionBus = component.connectionBus();

		this.xpathQuery = xpathQuery;
		this.variables = variables;
		this.shouldRetrieveCount = shouldRetrieveCount;
		this.disableSecurity = disableSecurity;
		this.retrievalSchema = retrievalSchema;

		retrievalSchema.setOffset(offset);
		retrievalSchema.setAmount(amount);

		// Only the exact value "asc" gives ASC, so {"name":"asc","date":"ASC"} sorts name
		// ascending and date descending; entries are added in the map's iteration order.
		for (Map.Entry<String, String> stringStringEntry : sort.entrySet())
			retrievalSchema.addSortExpression(stringStringEntry.getKey(),
					stringStringEntry.getValue().equals("asc") ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC);

		// The meta-info records the offset, amount and sort arguments, not values read back from
		// the schema.
		setMetaInfo(new JSONObject().put("type", "RetrieveXPathSchemaRawAction").put("xpath", xpathQuery).put("returnsCount", shouldRetrieveCount).put("amount", amount)
				.put("offset", offset).put("sort", (Object) sort));
	}

	/**
	 * The delegated constructor never assigns limitedXPath, so it is set after the call.
	 */
	public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, RetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort, boolean limitedXPath)
	{
		this(context, xpathQuery, Collections.emptyMap(), shouldRetrieveCount, disableSecurity, retrievalSchema, offset, amount, sort);
		this.limitedXPath = limitedXPath;
	}

	@Override
	public DataTable executeAction() throws Exception
	{
		return retrieveXPathSchemaRaw(getContext(), xpathQuery, shouldRetrieveCount, retrievalSchema);
	}


	/**
	 * The query, count flag and schema come from the parameters, while limitedXPath, variables,
	 * timeout, security and read-access settings come from the fields. Returns null when the bus
	 * yields no result and throws CoreException when it cannot create a request.
	 */
	public DataTable retrieveXPathSchemaRaw(IContext context, String xpath, boolean retrieveCount, RetrievalSchema rSchema)
			throws ConnectionBusException, CoreException
	{
		DataTable retrievedDataTable = null;

		XPathTextGetRequest req = limitedXPath
				? connectionBus.createLimitedXPathTextGetRequest()
				: connectionBus.createXPathTextGetRequest();

		if (req != null)
		{
			req.setRetrieveCount(retrieveCount);
			req.setQuery(xpath);
			RetrieveXPathRawAction.setVariables(req, variables);
			req.setQueryTimeout(queryExecutionTimeout);
			// A distinct schema asks for RAW rows; a non-distinct or null schema asks for ENTITY
			// results.
			if (rSchema != null && rSchema.isDistinct())
			{
				req.setResultType(ResultType.RAW);
			}
			else
			{
				req.setResultType(ResultType.ENTITY);
			}
			req.setRetrievalSchema(rSchema);
			req.setSecurityDisabled(disableSecurity);
			// When this flag is unset, the request keeps its own default access rights.
			if (checkOnlyReadAccess)
			{
				req.setAccessRightsToRetrieve(GetRequest$.MODULE$.ReadAccess());
			}

			// doRequest returns a Scala Option; a present value is cast to DataTable.
			Option rdt = connectionBus.doRequest(context, req);
			if (rdt.nonEmpty())
			{
				retrievedDataTable = (DataTable) rdt.get();
			}
			else
			{
				// An empty result is only logged at debug level, and the caller receives null.
				component.core().getLogger("Core").debug("Query result is not valid.");
			}
		}
		else
		{
			throw new CoreException("Connectionbus could not create a valid request");
		}

		return retrievedDataTable;
	}

	public void setCheckOnlyReadAccess(boolean checkOnlyReadAccess)
	{
		this.checkOnlyReadAccess = checkOnlyReadAccess;
	}

	public void setQueryExecutionTimeout(int queryExecutionTimeout)
	{
		this.queryExecutionTimeout = queryExecutionTimeout;
	}
}
