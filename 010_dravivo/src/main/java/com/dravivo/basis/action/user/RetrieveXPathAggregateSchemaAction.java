/*
 * Runs an XPath query through the connection bus using a caller-supplied retrieval schema and
 * reads one number from the response. It takes the first column of the first row. The query text
 * is passed as is, so it carries the aggregate expression itself. A request builder can optionally
 * be the limited XPath variant, and security can be disabled for the request. executeAction turns
 * the number into a Long, and an empty SUM yields zero.
 */
package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import scala.Option;

public class RetrieveXPathAggregateSchemaAction extends UserAction<Long> {

    private final ConnectionBus connectionBus;
    private final String xpathQuery;
    private final IRetrievalSchema retrievalSchema;
    /**
     * Stays 0 unless setQueryExecutionTimeout is called before execution; it is read each time a
     * request is built.
     */
    private int queryExecutionTimeout;
    private final boolean disableSecurity;
    /**
     * False unless the five-argument constructor is used, and it selects which request builder the
     * connection bus uses.
     */
    private boolean limitedXPath;

    /**
     * The query and the schema must be non-null, or IllegalArgumentException is thrown. The
     * schema's toString goes into the meta info.
     */
    public RetrieveXPathAggregateSchemaAction(Context context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean disableSecurity) {
        super(context);
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (retrievalSchema == null) {
            throw new IllegalArgumentException("RetrievalSchema should not be null");
        }
        connectionBus = context.getSession().getComponent().connectionBus();
        this.xpathQuery = xpathQuery;
        this.retrievalSchema = retrievalSchema;
        this.disableSecurity = disableSecurity;
        setMetaInfo(new JSONObject()
            .put("type", "RetrieveXPathAggregateSchemaAction")
            .put("xpath", xpathQuery)
            .put("schema", retrievalSchema.toString())
            .put("disableSecurity", disableSecurity)
        );
    }

    public RetrieveXPathAggregateSchemaAction(Context context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean disableSecurity, boolean limitedXPath) {
        this(context, xpathQuery, retrievalSchema, disableSecurity);
        this.limitedXPath = limitedXPath;
    }

    @Override
    public Long executeAction() throws Exception {
        Long result = null;
        Number aggregateValue = retrieveAggregateNumber(this.getContext(), xpathQuery);

        // A query whose text starts with "SUM" and yields no value returns 0 instead of null. Any
        // other query with no value returns null. A value of 12.7 becomes 12, because longValue
        // drops the fraction.
        if (aggregateValue == null && xpathQuery.startsWith("SUM")) {
            result = 0L;
        } else if (aggregateValue != null) {
            result = aggregateValue.longValue();
        }

        return result;
    }

    /**
     * Public and given its own context and query, so a caller can read the raw Number without the
     * Long conversion.
     */
    public Number retrieveAggregateNumber(IContext context, String xpathQuery) throws Exception {
        Number rawValue = null;
        
        XPathTextGetRequest request = limitedXPath ? connectionBus.createLimitedXPathTextGetRequest():connectionBus.createXPathTextGetRequest();
        if (request == null) {
            throw new CoreException("Connectionbus could not create a valid request");
        }

        // The count is turned off and entity results are asked for, so the aggregate comes back as
        // a row in a table.
        request.setRetrieveCount(false);
        request.setRetrievalSchema(retrievalSchema);
        request.setResultType(ResultType.ENTITY);
        request.setQuery(xpathQuery);
        request.setQueryTimeout(queryExecutionTimeout);
        request.setSecurityDisabled(disableSecurity);

        Option<?> response = connectionBus.doRequest(context, request);

        // The response must be present and hold at least one row. Otherwise null is returned. Any
        // rows after the first are ignored.
        if (response.nonEmpty()
                && ((DataTable) response.get()).getRows().size() > 0) {
            IDataRow nextRow = (IDataRow) ((DataTable) response.get()).getRows().get(0);
            try {
                // Reads column 0 of the first row. A null cell passes the cast and gives null. A
                // non-numeric cell is rethrown as CoreException.
                rawValue = (Number) (nextRow.getValue(null, 0));
            } catch (ClassCastException ex) {
                throw new CoreException("The value returned by the ConnectionBus is not a number");
            }
        }

        return rawValue;
    }

    public void setQueryExecutionTimeout(int queryExecutionTimeout) {
        this.queryExecutionTimeout = queryExecutionTimeout;
    }

}
