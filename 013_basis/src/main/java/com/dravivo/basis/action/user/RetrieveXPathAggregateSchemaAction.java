/*
 * Runs an XPath aggregate query with a caller-supplied retrieval schema and reduces the first cell
 * of the result to a number. executeAction calls retrieveAggregateNumber and converts its result
 * to a Long. Any timeout set through setQueryExecutionTimeout only takes effect if it is called
 * before execution. Otherwise the field keeps its default of 0.
 */
package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

public class RetrieveXPathAggregateSchemaAction extends UserAction<Long> {

	private final ConnectionBus connectionBus;
	private final String xpathQuery;
	private final IRetrievalSchema retrievalSchema;
	/**
	 * Not final, because it is set after construction; it stays 0 unless setQueryExecutionTimeout
	 * is called.
	 */
	private int queryExecutionTimeout;
	private final boolean disableSecurity;

	public RetrieveXPathAggregateSchemaAction(Context context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean disableSecurity) {
		super(context);
		
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");

		if (retrievalSchema == null)
			throw new IllegalArgumentException("RetrievalSchema should not be null");
		
		this.connectionBus = context.getSession().getComponent().connectionBus();
		this.xpathQuery = xpathQuery;
		this.retrievalSchema = retrievalSchema;
		this.disableSecurity = disableSecurity;
		setMetaInfo(new JSONObject()
			.put("type", "RetrieveXPathAggregateSchemaAction")
			.put("xpath", xpathQuery)
			.put("schema", retrievalSchema.toString())
			.put("disableSecurity", disableSecurity));
	}

	@Override
	public Long executeAction() throws Exception {
		Long returnValue = null;
		
		// A null count means the result had no table, no row, or a null first cell.
		Number count = retrieveAggregateNumber(getContext(), xpathQuery);

		// If a SUM yields no value, return 0.
		if (count == null && xpathQuery.startsWith("SUM")) {
			returnValue = 0l;
		} else if (count != null) {
			returnValue = count.longValue();
		}

		return returnValue;
	}
	
	/**
	 * Only the first column of the first row of the first table is read. Extra rows or columns are
	 * ignored.
	 */
	public Number retrieveAggregateNumber(IContext context, String xpathQuery) throws Exception {
		Number returnValue = null;
		IXPathTextGetRequest request = connectionBus.createXPathTextGetRequest();
		if (request != null) {

			// Count retrieval is turned off because the aggregate value itself is the answer.
			request.setRetrieveCount(false);
			request.setRetrievalSchema(retrievalSchema);
			request.setResultType(ResultType.ENTITY);
			request.setQuery(xpathQuery);
			request.setQueryTimeout(queryExecutionTimeout);
			request.setSecurityDisabled(disableSecurity);
			IDataSet raw = connectionBus.doRequest(context, request);
			if (raw.getTables().size() > 0 && raw.getTables().get(0).getRows().size() > 0) {
				IDataTable table = raw.getTables().get(0);
				IDataRow row = table.getRows().get(0);
				try {
					// A null cell casts without error and is returned as null. A non-numeric value
					// is reported as a CoreException instead of a ClassCastException.
					returnValue = ((Number) row.getValue(null, 0));
				} catch (ClassCastException cce) {
					// Not a number!
					throw new CoreException("The value returned by the ConnectionBus is not a number");
				}
			}
		} else {
			throw new CoreException("Connectionbus could not create a valid request");
		}
		return returnValue;
	}
	
	public void setQueryExecutionTimeout(int queryExecutionTimeout) {
		this.queryExecutionTimeout = queryExecutionTimeout;
	}
}
