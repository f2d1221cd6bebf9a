/*
 * Runs an XPath query through the connection bus and returns the raw DataTable of entities. The
 * constructor checks and stores the query, paging, sort, association depth and timeout, and
 * records them as meta info. retrieveXPathRaw then builds one XPathTextGetRequest and one
 * RetrievalSchema from these fields. Sort attributes are looked up in the SchemeManager metadata
 * so that virtual attributes can be left out of the sort.
 */
package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.basis.objectmanagement.SchemeManager;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import org.json.JSONObject;

import java.util.Map;

import scala.Option;

public class RetrieveXPathRawAction extends
		UserAction<DataTable> {

	private final ConnectionBus connectionBus;
	
	private final String xpathQuery;
	/**
	 * This map is not checked for null, yet retrieveXPathRaw calls isEmpty on it, so callers must
	 * pass an empty map when there are no variables.
	 */
	private final Map<String, Object> variables;
	
	private final int amount;
	private final int offset;
	private final Map<String, String> sort;
	
	private final int depth;
	
	private final SchemeManager schemeManager;

	private LocalComponent component;

	private final int timeout;
	
	public RetrieveXPathRawAction(Context context, String xpathQuery, Map<String, Object> variables, int amount, int offset, Map<String, String> sort, int depth, int timeout){
		super(context);
		
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		
		if (sort == null)
			throw new IllegalArgumentException("Sort expression should not be null");
		
		component = context.getSession().getComponent();
		
		connectionBus = component.connectionBus();
		schemeManager = component.schemeManager();
		
		this.xpathQuery = xpathQuery;
		this.variables = variables;
		this.amount = amount;
		this.offset = offset;
		this.sort = sort;
		this.depth = depth;
		this.timeout = timeout;
		
		// The cast to Object picks the put(String, Object) overload for the sort map.
		setMetaInfo(new JSONObject()
			.put("type", "RetrieveXPathRawAction")
			.put("xpath", xpathQuery)
			.put("amount", amount)
			.put("offset", offset)
			.put("sort", (Object) sort)
			.put("depth", depth)
			.put("timeout", timeout)
		);
	}
	
	@Override
	public DataTable executeAction() throws Exception {
		return retrieveXPathRaw();
	}

	/**
	 * Execute an XPath query, and construct and return a result.
	 * 
	 * @return The data table, or null if the query result is not valid
	 * 
	 */
	public DataTable retrieveXPathRaw() throws ConnectionBusException, CoreException {
		DataTable result = null;
		
		XPathTextGetRequest request = connectionBus.createXPathTextGetRequest();
		if (request != null) {
			RetrievalSchema schema = connectionBus.createRetrievalSchema();
		
			request.setQuery(xpathQuery);
			
			// Parameters are attached only when there is at least one variable; each name and
			// value is copied as it is into the request's parameter map.
			if (!variables.isEmpty()) {
				IParameterMap params = request.createParameterMap();
				variables.forEach((k, v) -> params.put(k, v)); //NOSONAR
				
				request.setParameters(params);
			}
			
			request.setResultType(ResultType.ENTITY);
			request.setQueryTimeout(timeout);
			
			schema.setAmount(amount);
			schema.setOffset(offset);
			
			if (sort.size() > 0) {
				// First, derive name of base entity, for peeking metadata
				int indexOfSquareBracket = xpathQuery.indexOf("[");
				// Despite its name this is an offset, not a position: it is 2 whenever "//" occurs
				// anywhere in the query and 0 otherwise, so the query is taken to start with it.
				// For "//Module.Order[Total > 5]" the bracket is at index 14 and baseEntity
				// becomes "Module.Order"; without a bracket the rest of the string is used.
				int indexOfSlash = xpathQuery.indexOf("//") > -1 ? "//".length() : 0;
				
				String baseEntity;
				if (indexOfSquareBracket != -1)
					baseEntity = xpathQuery.substring(indexOfSlash, indexOfSquareBracket).trim();
				else
					baseEntity = xpathQuery.substring(indexOfSlash).trim();
					
				IMetaObject baseObject = schemeManager.getMetaObject(baseEntity);
				
				// Then, use base entity to validate sort attributes...
				for (Map.Entry<String, String> sortAtt : sort.entrySet()) {
					String attName = sortAtt.getKey();
					
					// Parse attribute path
					String[] pathElements = attName.split("/");
					
					IMetaPrimitive metaPrimitive = null;
					// A single name is an attribute of the base entity. A path of three or more
					// parts is read as ending in entity/attribute:
					// "Module.Order_Customer/Module.Customer/Name" looks up Name on
					// Module.Customer. A two-part path leaves metaPrimitive null.
					if (pathElements.length == 1){
						metaPrimitive = baseObject.getMetaPrimitive(attName);
					}
					else if (pathElements.length >= 3){
						String metaObjectName = pathElements[pathElements.length - 2];
						IMetaObject metaObject = schemeManager.getMetaObject(metaObjectName);
						metaPrimitive = metaObject.getMetaPrimitive(pathElements[pathElements.length - 1]);
					}
					
					// Only add non-virtual attribute to sort list
					if (metaPrimitive == null || !metaPrimitive.isVirtual())
						schema.addSortExpression(attName, ISortExpression.SortDirection.parse(sortAtt.getValue()));
				}
			}
			
			schema.setAssociationDepth(depth);
			
			request.setRetrievalSchema(schema);
			
			// An empty Option leaves the result null with only a debug log entry, whereas a
			// request the bus cannot create throws CoreException.
			Option<DataTable> queryResult = connectionBus.doRequest(getContext(), request);
		
			if (queryResult.nonEmpty()){
				result = queryResult.get();
			}
			else {
				component.core().getLogger("Core").debug("Query result is not valid.");
			}
		}
		else {
			throw new CoreException("Connectionbus could not create a valid request");
		}
		
		return result;
	}

}
