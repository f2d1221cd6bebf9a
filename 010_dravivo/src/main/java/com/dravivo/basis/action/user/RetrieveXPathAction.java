/*
 * Checks and stores the parameters of a paged, sorted XPath retrieve and records them as meta info
 * for the action. On execution it hands the query with its variables, paging, sort, depth and
 * timeout to a new RetrieveXPathRawAction built on the same context. Each row of the returned
 * table is then turned into an object through the session component's scheme manager.
 */
package com.dravivo.basis.action.user;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserAction;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs an XPath retrieve through RetrieveXPathRawAction and turns each returned row into a
 * DravivoObject.
 */
public class RetrieveXPathAction extends UserAction<List<IDravivoObject>> {
    private final String xpathQuery;
    private final Map<String, Object> variables;
    private final int amount;
    private final int offset;
    private final Map<String, String> sort;
    private final int depth;
    /**
     * Taken from the session at construction, so every retrieve made by this action uses the
     * component of the session that created it.
     */
    private final LocalComponent component;
    private final int timeout;

    /**
     * The query and the sort map must be non-null, or IllegalArgumentException is thrown.
     * Variables are not checked here, but the raw action calls isEmpty on them, so they must be
     * non-null too.
     */
    public RetrieveXPathAction(Context context, String xpathQuery, Map<String, Object> variables, int amount, int offset, Map<String, String> sort, int depth, int timeout) {
        super(context);
        component = context.getSession().getComponent();
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        if (sort == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }
        this.xpathQuery = xpathQuery;
        this.variables = variables;
        this.amount = amount;
        this.offset = offset;
        this.sort = sort;
        this.depth = depth;
        setMetaInfo(new JSONObject()
                .put("type", "RetrieveXPathAction")
                .put("xpath", xpathQuery)
                .put("amount", amount)
                .put("offset", offset)
                .put("sort", (Object) sort)
                .put("depth", depth)
                .put("variables", variables)
        );
        // The timeout is stored but left out of this action's meta info, unlike the other
        // parameters.
        this.timeout = timeout;
    }

    @Override
    public List<IDravivoObject> executeAction() throws Exception {
        List<IDravivoObject> result = new ArrayList<>();

        // The raw action is executed directly inside this action's executeAction, with the same
        // context.
        DataTable dt = new RetrieveXPathRawAction(
                (Context) getContext(),
                xpathQuery,
                variables,
                amount,
                offset,
                sort,
                depth,
                timeout
        ).executeAction();

        // The raw action returns null when the connection bus gives no response, and that case
        // becomes an empty list here.
        if (dt == null) {
            return result;
        }

        for (DataRow row : (List<DataRow>) (List) dt.getRows()) {
            // setInitialState is called on each instance before it is added, so every object in
            // the result has been through it.
            DravivoObject mxObject = (DravivoObject) component.schemeManager().getInstance(getContext(), row);
            mxObject.setInitialState();
            result.add(mxObject);
        }

        return result;
    }

    public String getXpathQuery() {
        return xpathQuery;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public int getAmount() {
        return amount;
    }

    public int getOffset() {
        return offset;
    }

    public Map<String, String> getSort() {
        return sort;
    }

    public int getDepth() {
        return depth;
    }

    public int getTimeout() {
        return timeout;
    }
}
