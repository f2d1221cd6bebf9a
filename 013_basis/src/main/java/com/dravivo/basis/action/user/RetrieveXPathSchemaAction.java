package com.dravivo.basis.action.user;

import com.google.common.collect.Lists;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Wraps RetrieveXPathSchemaRawAction and turns each returned data row into an object whose state
 * is marked as initial, so the caller gets entities instead of raw rows.
 */
public class RetrieveXPathSchemaAction extends UserAction<List<IDravivoObject>> {
    private final String xpathQuery;
    private final IRetrievalSchema retrievalSchema;
    private final boolean shouldRetrieveCount;
    private final boolean disableSecurity;
    private final LocalComponent component;

    public RetrieveXPathSchemaAction(Context context, String xpathQuery, IRetrievalSchema retrievalSchema, boolean shouldRetrieveCount, boolean disableSecurity) {
        super(context);
        component = context.getSession().getComponent();

        if (xpathQuery == null)
            throw new IllegalArgumentException("XPath query should not be null");

        if(retrievalSchema == null)
            throw new IllegalArgumentException("RetrievalSchema should not be null");

        this.xpathQuery = xpathQuery;
        this.retrievalSchema = retrievalSchema;
        this.shouldRetrieveCount = shouldRetrieveCount;
        this.disableSecurity = disableSecurity;
            setMetaInfo(new JSONObject().put("type", "RetrieveXPathSchemaAction").put("xpath", xpathQuery).put("returnsCount", shouldRetrieveCount).put("amount", retrievalSchema.getAmount()).put("offset", retrievalSchema.getOffset()).put("sort", (Object) retrievalSchema.getSortExpressions()));

    }

    /**
     * @param context - the context in which this action is used
     * @param xpathQuery - xPath query to retrieve
     * @param shouldRetrieveCount - true if result should include count
     * @param disableSecurity  - true if security should be turned off
     * @param retrievalSchema - schema that receives offset, amount and sorting
     * @param offset - indicate offset for query results
     * @param amount - indicate amount of objects wanted to retrieve
     * @param sort - object of sorting expressions
     */

    public RetrieveXPathSchemaAction(Context context, String xpathQuery, boolean shouldRetrieveCount, boolean disableSecurity, IRetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort) {
        // The schema is filled before the null check on sort runs, so a null sort fails inside
        // fillRetrievalSchema with a NullPointerException rather than reaching the
        // IllegalArgumentException below.
        this(context, xpathQuery, fillRetrievalSchema(retrievalSchema, offset, amount, sort), shouldRetrieveCount, disableSecurity);

        if (sort == null)
            throw new IllegalArgumentException("Sort should not be null");
    }

    /**
     * Applies offset, amount and sort expressions to the given retrieval schema.
     * 
     * @param retrievalSchema subject of adding properties
     * @return the same retrieval schema
     */
    private static IRetrievalSchema fillRetrievalSchema(IRetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort) {
        // Mutates the caller's schema in place; sort expressions are appended to any already
        // present, so reusing one schema across calls accumulates sorting.
        retrievalSchema.setOffset(offset);
        retrievalSchema.setAmount(amount);

        // Only the exact lowercase value "asc" sorts ascending; any other value, including "ASC",
        // sorts descending. A null value throws a NullPointerException.
        for (Map.Entry<String, String> entry : sort.entrySet())
            retrievalSchema.addSortExpression(entry.getKey(), entry.getValue().equals("asc") ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC);

        return retrievalSchema;
    }

	@Override
    public List<IDravivoObject> executeAction() throws Exception {
        List<IDravivoObject> objects = Lists.newArrayList();

        IDataTable result = new RetrieveXPathSchemaRawAction((Context)getContext(), xpathQuery, shouldRetrieveCount, disableSecurity, retrievalSchema).executeAction();

        // A null table means the raw retrieval did not return exactly one table; it is reported as
        // an empty list rather than an error.
        if (result == null)
            return objects;

        for (IDataRow row : result.getRows()) {
            DravivoObject mxObj = component.schemeManager().getInstance(getContext(), row);
            // Marks the freshly built object as unchanged, so the values just loaded are not seen
            // as pending modifications.
            mxObj.setInitialState();
            objects.add(mxObj);
        }
        return objects;
    }
}
