package com.dravivo.basis.action.user;

import com.google.common.collect.Lists;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Retrieves an XPath query as Dravivo objects by running the raw schema action and converting each
 * returned row.
 */
public class RetrieveXPathSchemaAction extends UserAction<List<IDravivoObject>> {

	private final String xpathQuery;
	private final Map<String, Object> variables;
	private final RetrievalSchema retrievalSchema;
	private final boolean shouldRetrieveCount;
	private final boolean disableSecurity;
	private final LocalComponent component;
	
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
	public RetrieveXPathSchemaAction(Context context, String xpathQuery, Map<String, Object> variables,
			RetrievalSchema retrievalSchema, boolean returnCount, boolean disableSecurity) {
		super(context);
		
		component = context.getSession().getComponent();
		
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		if (retrievalSchema == null)
			throw new IllegalArgumentException("RetrievalSchema should not be null");
		
		this.xpathQuery = xpathQuery;
		this.variables = variables;
		this.retrievalSchema = retrievalSchema;
		this.shouldRetrieveCount = returnCount;
		this.disableSecurity = disableSecurity;
		
		setMetaInfo(new JSONObject()
			.put("type", "RetrieveXPathSchemaAction")
			.put("xpath", xpathQuery)
			.put("returnsCount", this.shouldRetrieveCount)
			.put("amount", retrievalSchema.getAmount())
			.put("offset", retrievalSchema.getOffset())
			.put("sort", (Object) retrievalSchema.getSortExpressions())
		);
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
	public RetrieveXPathSchemaAction(Context context, String xpathQuery, Map<String, Object> variables,
			boolean returnCount, boolean disableSecurity, RetrievalSchema retrievalSchema, int offset, int amount,
			Map<String, String> sort) {
		// fillRetrievalSchema runs before the null check, so a null sort fails inside it before
		// the explicit IllegalArgumentException can be thrown.
		this(context, xpathQuery, variables, fillRetrievalSchema(retrievalSchema, offset, amount, sort), returnCount, disableSecurity);
		
		if (sort == null)
			throw new IllegalArgumentException("Sort should not be null");
	}
	
	/**
	 * Mutates and returns the caller's schema, so the same schema must not be reused for another
	 * retrieve.
	 */
	private static RetrievalSchema fillRetrievalSchema(RetrievalSchema schema, int offset, int amount, Map<String, String> sort) {
		schema.setOffset(offset);
		schema.setAmount(amount);
		for (Map.Entry<String, String> s: sort.entrySet()) {
			// Any direction other than exactly "asc", including "ASC", sorts descending.
			schema.addSortExpression(s.getKey(), s.getValue().equals("asc") ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC);
		}
		return schema;
	}
	
	@Override
	public List<IDravivoObject> executeAction() throws Exception {
		List<IDravivoObject> result = Lists.newArrayList();
		
		RetrieveXPathSchemaRawAction rawAction = new RetrieveXPathSchemaRawAction((Context) getContext(), xpathQuery,
				variables, shouldRetrieveCount, disableSecurity, retrievalSchema);
		DataTable table = rawAction.executeAction();
		
		// A null table from an invalid query result becomes an empty list, never null.
		if (table == null) {
			return result;
		}
		
		for (DataRow row : table.getRows()) {
			DravivoObject object = (DravivoObject) component.schemeManager().getInstance(getContext(), row);
			// Marks each freshly loaded object as unchanged, so it is not treated as modified by
			// later changes tracking.
			object.setInitialState();
			result.add(object);
		}
		
		return result;
	}
	
	public String getXpathQuery() {
		return xpathQuery;
	}

	public Map<String, Object> getVariables() {
		// variables may be null here, in which case this throws.
		return Collections.unmodifiableMap(variables);
	}

	public RetrievalSchema getRetrievalSchema() {
		return retrievalSchema;
	}

	public boolean isShouldRetrieveCount() {
		return shouldRetrieveCount;
	}

	public boolean isDisableSecurity() {
		return disableSecurity;
	}

}
