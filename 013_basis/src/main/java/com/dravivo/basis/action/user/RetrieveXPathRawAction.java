/*
 * Turns an XPath query with paging, sorting, association depth and a timeout into a connection-bus
 * entity request and returns the one result table. The entity name is cut from the query text and
 * its metadata is used to check each sort key. Keys that resolve to a virtual attribute are
 * dropped and all other keys are added as sort expressions. RetrieveXPathAction relies on the null
 * this returns when the result does not hold exactly one table.
 */
package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.ConnectionBusException;
import com.dravivo.basis.objectmanagement.SchemeManager;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.UserAction;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import org.json.JSONObject;

import java.util.Map;

public class RetrieveXPathRawAction extends UserAction<IDataTable> {
	
	private final ConnectionBus connectionBus;
	private final String xpathQuery;
	private final int amount;
	private final int offset;
	private final Map<String, String> sort;
	private final int depth;
	private final SchemeManager schemeManager;

	private final int timeout;

	private LocalComponent component;
	
	public RetrieveXPathRawAction(Context context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth, int timeout) {
		super(context);
		
		if (xpathQuery == null) {
			throw new IllegalArgumentException("XPath query should not be null");
		}
		
		if (sort == null) {
			throw new IllegalArgumentException("Sort expression should not be null");
		}
		
		this.component = context.getSession().getComponent();
		this.connectionBus = component.connectionBus();
		this.schemeManager = component.schemeManager();
		this.xpathQuery = xpathQuery;
		this.amount = amount;
		this.offset = offset;
		this.sort = sort;
		this.depth = depth;
		this.timeout = timeout;
		setMetaInfo(new JSONObject()
			.put("type", "RetrieveXPathRawAction")
			.put("xpath", xpathQuery)
			.put("amount", amount)
			.put("offset", offset)
			.put("sort", sort)
			.put("depth", depth)
			.put("timeout", timeout)
		);
	}
	
	@Override
	public IDataTable executeAction() throws Exception {
		return retrieveXPathRaw();
	}
	
	/**
	 * Executes this action.
	 * @return the result of the action, the Raw data
	 * @throws CoreException, ConnectionBusException
	 */
	public IDataTable retrieveXPathRaw() throws ConnectionBusException, CoreException {
		IDataTable dataTable = null;

		IXPathTextGetRequest request = connectionBus.createXPathTextGetRequest();
		if (request != null) {
			IRetrievalSchema retrievalSchema = connectionBus.createRetrievalSchema();
			request.setQuery(xpathQuery);
			request.setResultType(ResultType.ENTITY);
			request.setQueryTimeout(timeout);

			retrievalSchema.setAmount(amount);
			retrievalSchema.setOffset(offset);
			
			// With an empty sort map, no metadata lookup is done at all.
			if (sort.size() > 0) {
				// We define the object being queried
				int objStartIndex = xpathQuery.indexOf("[");
				
				String objectName;
				// For "//System.User[Blocked = true()]", starts is 2 and '[' is at 13, so
				// objectName becomes "System.User"; without a '[' the rest of the string after the
				// prefix is used.
				int starts = (xpathQuery.indexOf("//") > -1) ? "//".length() : 0;// start index
				if (objStartIndex != -1)
					objectName = xpathQuery.substring(starts, objStartIndex);
				else
					objectName = xpathQuery.substring(starts);

				IMetaObject obj = schemeManager.getMetaObject(objectName);
				
				// We add sort by statements to the retrievalscheme, taking in account attributes from associations.
				for (Map.Entry<String, String> entry : sort.entrySet()) {
					String attr = entry.getKey();
					
					String[] spl = attr.split("/");
					IMetaPrimitive mp = null;
					// A plain key such as "Name" is looked up on the queried entity. A path such
					// as "System.Session_User/System.User/Name" looks up "Name" on "System.User",
					// the second-to-last segment. A two-segment key leaves mp null.
					if (spl.length == 1)
						mp = obj.getMetaPrimitive(attr);
					else if (spl.length >= 3) {
						// Get the associated entity
						IMetaObject assObj = schemeManager.getMetaObject(spl[spl.length - 2]);
						// Get attribute in associated entity
						mp = assObj.getMetaPrimitive(spl[spl.length-1]);
					}
					
					// Only attributes known to be virtual are skipped. Unresolved keys (mp null)
					// are still passed to the bus as sort expressions.
					if (mp == null || !mp.isVirtual()) {
						retrievalSchema.addSortExpression(attr, ISortExpression.SortDirection.parse(entry.getValue()));
					}
				}
			}
			
			retrievalSchema.setAssociationDepth(depth);
			request.setRetrievalSchema(retrievalSchema);
			IDataSet raw = connectionBus.doRequest(getContext(), request);
			
			// Any other table count yields null with a debug log rather than an exception, unlike
			// the OQL action.
			if (raw.getTables().size() == 1) {
				dataTable = raw.getTables().get(0);
			}
			else
				component.core().getLogger("Core").debug("Query result is not valid.");
			
		} else
			throw new CoreException("Connectionbus could not create a valid request");

		return dataTable;
	}
}
