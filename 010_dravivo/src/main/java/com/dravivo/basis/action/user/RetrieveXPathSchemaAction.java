/*
 * Runs an XPath retrieve with a caller-supplied retrieval schema and returns the resulting
 * objects. The second constructor first writes offset, amount and sort into the given schema and
 * then runs the main constructor. As a result, the meta info built there shows the filled-in
 * values. Execution delegates to RetrieveXPathSchemaRawAction with the count and security flags
 * and a fixed false. Each returned row is turned into an object through the scheme manager.
 */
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
 * Runs an XPath retrieve with a caller-supplied schema through RetrieveXPathSchemaRawAction and
 * builds a DravivoObject for each row.
 */
public class RetrieveXPathSchemaAction extends UserAction<List<IDravivoObject>> {
    private final String xpathQuery;
    private final Map<String, Object> variables;
    /**
     * Held by reference: fillRetrievalSchema changes the caller's schema object, and
     * getRetrievalSchema hands that same object back.
     */
    private final RetrievalSchema retrievalSchema;
    private final boolean shouldRetrieveCount;
    private final boolean disableSecurity;
    private final LocalComponent component;

    /**
     * The query and the schema must be non-null, or IllegalArgumentException is thrown. Variables
     * are stored without a check.
     */
    public RetrieveXPathSchemaAction(Context context, String xpathQuery, Map<String, Object> variables, RetrievalSchema retrievalSchema, boolean shouldRetrieveCount, boolean disableSecurity) {
        super(context);
        component = context.getSession().getComponent();
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (retrievalSchema == null) {
            throw new IllegalArgumentException("RetrievalSchema should not be null");
        }
        this.xpathQuery = xpathQuery;
        this.variables = variables;
        this.retrievalSchema = retrievalSchema;
        this.shouldRetrieveCount = shouldRetrieveCount;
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

    public RetrieveXPathSchemaAction(Context context, String xpathQuery, Map<String, Object> variables, boolean shouldRetrieveCount, boolean disableSecurity, RetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort) {
        // fillRetrievalSchema runs inside the this(...) call, before any statement in this
        // constructor body.
        this(context, xpathQuery, variables, fillRetrievalSchema(retrievalSchema, offset, amount, sort), shouldRetrieveCount, disableSecurity);
        if (sort == null) {
            throw new IllegalArgumentException("Sort should not be null");
        }
    }

    /**
     * Sort entries are appended to any sort expressions the schema already holds. Only the exact,
     * case-sensitive text "asc" gives ASC. Any other value, such as "ASC" or "desc", gives DESC.
     */
    private static RetrievalSchema fillRetrievalSchema(RetrievalSchema retrievalSchema, int offset, int amount, Map<String, String> sort) {
        retrievalSchema.setOffset(offset);
        retrievalSchema.setAmount(amount);
        for (Map.Entry<String, String> e : sort.entrySet()) {
            String sortDirection = e.getValue();
            retrievalSchema.addSortExpression(
                e.getKey(),
                sortDirection.equals("asc") ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC
            );
        }
        return retrievalSchema;
    }

    @Override
    public List<IDravivoObject> executeAction() throws Exception {
        List<IDravivoObject> result = Lists.newArrayList();

        // The raw action is executed directly inside this action's executeAction, with the same
        // context.
        DataTable dt = new RetrieveXPathSchemaRawAction(
                (Context) getContext(),
                xpathQuery,
                variables,
                shouldRetrieveCount,
                disableSecurity,
                false,
                retrievalSchema
        ).executeAction();

        // No response from the raw action gives an empty list rather than null.
        if (dt == null) {
            return result;
        }

        for (DataRow row : (List<DataRow>) (List) dt.getRows()) {
            DravivoObject mxObject = (DravivoObject) component.schemeManager().getInstance(getContext(), row);
            // setInitialState is called on each instance before it is added, so every object in
            // the result has been through it.
            mxObject.setInitialState();
            result.add(mxObject);
        }

        return result;
    }

    public String getXpathQuery() {
        return xpathQuery;
    }

    public Map<String, Object> getVariables() {
        // Returns a read-only view of the stored map rather than a copy, so later changes to the
        // caller's map still show through.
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
