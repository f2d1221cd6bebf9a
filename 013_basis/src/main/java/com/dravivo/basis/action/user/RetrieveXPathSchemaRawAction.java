/*
 * Runs an XPath text query through the connection bus and returns the raw result table. The
 * constructors validate and store the query, the count flag, the security flag and the retrieval
 * schema, and they build the action's meta info. executeAction hands the stored values to
 * retrieveXPathSchemaRaw, which builds the request and runs it. The read-access,
 * unrestricted-results and timeout fields are set only through setters, so those setters must be
 * called before executeAction to affect the request.
 */
package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.Map;

/*
 * Retrieves XPath schema raw data through the connection bus
 * 
 */

public class RetrieveXPathSchemaRawAction extends UserAction<IDataTable> {

    private final ConnectionBus connectionBus;
    private final String xpathQuery;
    private final boolean shouldRetrieveCount;
    private final boolean disableSecurity;
    private final IRetrievalSchema retrievalSchema;
    private boolean						checkOnlyReadAccess;
	private boolean							doNotRestrictResultsBySecurity;
	/**
	 * Stays 0 unless setQueryExecutionTimeout is called, and is passed unchanged to the request's
	 * query timeout.
	 */
	private int								queryExecutionTimeout;
    private LocalComponent component;

    public RetrieveXPathSchemaRawAction(Context context, String xpathQuery,
            boolean shouldRetrieveCount, boolean disableSecurity, IRetrievalSchema retrievalSchema) {
        super(context);

        if (xpathQuery == null) {
            throw new IllegalArgumentException(
                    "XPath query should not be null");
        }

        if (retrievalSchema == null)
            throw new IllegalArgumentException("RetrievalSchema should not be null");

        // The connection bus used for requests and the core logger used on an invalid result both
        // come from this session component.
        this.component = context.getSession().getComponent();
        this.connectionBus = component.connectionBus();
        this.xpathQuery = xpathQuery;

        this.shouldRetrieveCount = shouldRetrieveCount;
        this.disableSecurity = disableSecurity;
        this.retrievalSchema = retrievalSchema;

        // The meta info reads amount, offset and sort expressions from the schema, so it shows
        // whatever the caller put on the schema before construction.
        setMetaInfo(new JSONObject().put("type", "RetrieveXPathSchemaRawAction").put("xpath", xpathQuery).put("returnsCount", shouldRetrieveCount).put("amount", retrievalSchema.getAmount()).put("offset", retrievalSchema.getOffset()).put("sort", (Object) retrievalSchema.getSortExpressions()));
    }

    public RetrieveXPathSchemaRawAction(Context context, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, IRetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort) {
        super(context);
        
        if (xpathQuery == null) {
        	throw new IllegalArgumentException("XPath query should not be null");
        }
        
        if (sort == null) {
        	throw new IllegalArgumentException("Sort should not be null");
        }

        this.component = context.getSession().getComponent();
        this.connectionBus = component.connectionBus();
        this.xpathQuery = xpathQuery;

        this.shouldRetrieveCount = shouldRetrieveCount;
        this.disableSecurity = disableSecurity;
        this.retrievalSchema = retrievalSchema;
        
        // This writes into the caller's schema object, so any other holder of that schema sees the
        // new offset, amount and sort expressions.
        retrievalSchema.setOffset(offset);
        retrievalSchema.setAmount(amount);

        // Only the exact value "asc" maps to ascending; any other value becomes descending. For
        // example, {"name":"asc","date":"ASC"} gives name ascending and date descending.
        // Expressions are added in the map's iteration order.
        for (Map.Entry<String, String> obj : sort.entrySet())
            retrievalSchema.addSortExpression(obj.getKey(), obj.getValue().equals("asc") ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC);

        // Unlike the other constructor, this records the offset and amount arguments and the raw
        // sort map rather than reading them back from the schema.
        setMetaInfo(new JSONObject().put("type", "RetrieveXPathSchemaRawAction").put("xpath", xpathQuery).put("returnsCount", shouldRetrieveCount).put("amount", amount).put("offset", offset).put("sort", sort));
    }

    @Override
    public IDataTable executeAction() throws Exception {
        return retrieveXPathSchemaRaw(getContext(), xpathQuery, shouldRetrieveCount, retrievalSchema);
    }

    /*
     * Retrieve XPath Schema Raw using the Connection Bus. Parameters:
     * xPathQuery - xPath query to retrieve shouldRetrieveCount - true if
     * amount should be included in the result retrivalSchema - to limit
     * records in result
     */
    public IDataTable retrieveXPathSchemaRaw(IContext context, String xPathQuery,
            boolean shouldRetrieveCount, IRetrievalSchema retrivalSchema)
            throws ConnectionBusException, CoreException {

        IDataTable resultTable = null;
        // A null request from the connection bus ends in a CoreException, not in a null result.
        IXPathTextGetRequest request = connectionBus.createXPathTextGetRequest();

        if (request != null) {

            request.setRetrieveCount(shouldRetrieveCount);

            request.setQuery(xPathQuery);
            // The timeout is applied on every request, including the default 0 when no timeout was
            // set.
            request.setQueryTimeout(queryExecutionTimeout);
            // If distinct was specified, request raw results instead of entities
            if (retrivalSchema != null && retrivalSchema.isDistinct())
                request.setResultType(ResultType.RAW);
            else
                request.setResultType(ResultType.ENTITY);

            // A null schema is still passed to the request; the distinct check above sends it down
            // the ENTITY branch.
            request.setRetrievalSchema(retrivalSchema);

            request.setSecurityDisabled(disableSecurity);

            // The access rights are narrowed to the single value 1 only when
            // setCheckOnlyReadAccess(true) was called; otherwise the request keeps its own
            // default.
            if (checkOnlyReadAccess)
            	request.setAccessRightsToRetrieve(new int[] { 1 });
            
            if (doNotRestrictResultsBySecurity)
            	request.setDoNotRestrictResultsBySecurity(true);

            IDataSet dataSet = connectionBus.doRequest(context, request);
            // Only a result with exactly one table counts as valid. Zero or several tables log a
            // debug message and return null, which RetrieveXPathSchemaAction turns into an empty
            // list.
            if (dataSet.getTables().size() == 1)
                resultTable = dataSet.getTables().get(0);
            else
                component.core().getLogger("Core").debug("Query result is not valid.");
        } else {
            throw new CoreException(
                    "Connectionbus could not create a valid request");
        }
        return resultTable;
    }
    
	/**
	 * Takes effect only if called before executeAction, since the flag is read while the request
	 * is built.
	 */
	public void setCheckOnlyReadAccess(boolean checkOnlyReadAccess) {
		this.checkOnlyReadAccess = checkOnlyReadAccess;
	}
	
	public final void setDoNotRestrictResultsBySecurity(final boolean doNotRestrictResultsBySecurity) {
		this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
	}

	public void setQueryExecutionTimeout(int queryExecutionTimeout) {
		this.queryExecutionTimeout = queryExecutionTimeout;
	}
}
