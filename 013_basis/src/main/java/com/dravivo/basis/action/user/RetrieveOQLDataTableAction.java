/*
 * Builds an OQL text request, or reuses one the caller supplies, sends it through the connection
 * bus for raw rows, and returns the single table that comes back. Either constructor validates its
 * input and records it as meta info. executeAction then fills in whatever the request lacks before
 * sending it.
 */
package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

public class RetrieveOQLDataTableAction extends UserAction<IDataTable> {
	
	private final LocalComponent component;
	private final ConnectionBus connectionBus;
	private String oqlQuery;
	private int offset;
	private int amount;
	private IGetRequest request;

	/**
	 * Shared setup for both public constructors; it resolves the component and its connection bus
	 * from the context's session.
	 */
	private RetrieveOQLDataTableAction(Context context) {
		super(context);
		this.component = context.getSession().getComponent();
		this.connectionBus = component.connectionBus();		
	}
	
	public RetrieveOQLDataTableAction(Context context, String oqlQuery, int amount, int offset) {
		this(context);
		
		if (oqlQuery == null)
			throw new IllegalArgumentException("OQL query should not be null");
		
		this.oqlQuery = oqlQuery;
		this.offset = offset;
		this.amount = amount;
		setMetaInfo(new JSONObject().put("type", "RetrieveOQLDataTableAction").put("oqlQuery", oqlQuery).put("amount", amount).put("offset", offset));
	}
	
	public RetrieveOQLDataTableAction(Context context, IGetRequest request) {
		this(context);

		if (request == null)
			throw new IllegalArgumentException("Request should not be null");
		
		this.request = request;
		setMetaInfo(new JSONObject().put("type", "RetrieveOQLDataTableAction").put("request", request.toString()));
	}
	
	@Override
	public IDataTable executeAction() throws Exception {			
		// A null field means the query-string constructor was used, so the request is built here
		// from oqlQuery, offset and amount.
		if (request == null) {
			IOQLTextGetRequest request = component.core().createOQLTextGetRequest();
			if (request == null) {
				throw new CoreException("Connectionbus could not create a valid request");
			}
			
			IRetrievalSchema schema = component.connectionBus().createRetrievalSchema();			
			request.setQuery(oqlQuery);
			schema.setOffset(offset);
			schema.setAmount(amount);
			request.setRetrievalSchema(schema);		
			
			// Storing the new request in the field matters: after this block, request refers to
			// the field, not the local variable.
			this.request = request;
		} else if (request.getRetrievalSchema() == null) {
			// Create retrieval schema if not present
			IRetrievalSchema schema = component.connectionBus().createRetrievalSchema();			
			this.request.setRetrievalSchema(schema);
		}
		
		// Raw result type and association depth -1 are forced on every request, including one
		// supplied by the caller, which is changed in place.
		request.setResultType(ResultType.RAW);
		request.getRetrievalSchema().setAssociationDepth(-1);
		
		IDataSet raw = connectionBus.doRequest(getContext(), request);
		
		// Zero or several tables both count as invalid and throw, so callers always get exactly
		// one table or an exception.
		if (raw.getTables().size() == 1)
			return raw.getTables().get(0);
		else
			throw new CoreException("Query result is not valid");	
	}

}
