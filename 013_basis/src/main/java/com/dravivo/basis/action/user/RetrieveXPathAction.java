/*
 * Runs an XPath query through RetrieveXPathRawAction and turns each raw row into a scheme object.
 * The raw action is constructed and executed directly inside executeAction, with the same context,
 * paging, sort, depth and timeout. Each resulting object has setInitialState called before it is
 * returned.
 */
package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RetrieveXPathAction extends UserAction<List<IDravivoObject>> {	
	
	private final String xpathQuery;
	private final int amount;
	private final int offset;
	private final Map<String, String> sort;
	private final int depth;
	private final LocalComponent component;
	private final int timeout;
	
	public RetrieveXPathAction(Context context, String xpathQuery, int amount, int offset, Map<String, String> sort, int depth, int timeout) {
		super(context);
		this.component = context.getSession().getComponent();
		
		if (xpathQuery == null)
			throw new IllegalArgumentException("XPath query should not be null");
		
		if (sort == null)
			throw new IllegalArgumentException("Sort expression should not be null");
		
		this.xpathQuery = xpathQuery;
		this.amount = amount;
		this.offset = offset;
		this.sort = sort;
		this.depth = depth;
		setMetaInfo(new JSONObject().put("type", "RetrieveXPathAction").put("xpath", xpathQuery).put("amount", amount).put("offset", offset).put("sort", sort).put("depth", depth));
		this.timeout = timeout;
	}

	@Override
	public List<IDravivoObject> executeAction() throws Exception {
		List<IDravivoObject> result = new ArrayList<IDravivoObject>();

		// The raw action returns null when the bus does not send back exactly one table; that case
		// falls through to an empty list.
		IDataTable table = (new RetrieveXPathRawAction((Context) getContext(), xpathQuery, amount, offset, sort, depth, timeout)).executeAction();

		if (table!=null) {
			for (IDataRow row : table.getRows()) {
				// The cast assumes schemeManager.getInstance yields the concrete DravivoObject,
				// which setInitialState needs.
				DravivoObject mxObject = (DravivoObject) component.schemeManager().getInstance(getContext(), row);
				mxObject.setInitialState();
				result.add(mxObject);
			}
		}

		return result;
	}

}
