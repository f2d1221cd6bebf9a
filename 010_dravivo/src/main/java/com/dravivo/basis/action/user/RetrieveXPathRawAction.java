/*
 * Builds and runs one XPath text request on the connection bus and returns the raw DataTable, or
 * null when the bus gives no response. The constructor resolves the component, connection bus and
 * scheme manager from the session. The retrieve step fills in the request's query, variables,
 * timeout and a new retrieval schema carrying amount, offset, sort and association depth. Each
 * sort key is checked against the scheme manager's metadata before it is added. setVariables is
 * package-visible and static, so other actions in this package can fill a request's parameters the
 * same way.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import scala.Option;

public class RetrieveXPathRawAction extends UserAction<DataTable> {
    private final ConnectionBus connectionBus;
    private final String xpathQuery;
    private final Map<String, Object> variables;
    private final int amount;
    private final int offset;
    private final Map<String, String> sort;
    private final int depth;
    private final SchemeManager schemeManager;
    private final int timeout;
    private LocalComponent component;

    public RetrieveXPathRawAction(Context context, String xpathQuery, Map<String, Object> variables, int amount, int offset, Map<String, String> sort, int depth, int timeout) {
        super(context);
        if (xpathQuery == null) {
            throw new IllegalArgumentException("XPath query should not be null");
        }
        // The sort map may be empty but not null, because retrieveXPathRaw reads its size.
        if (sort == null) {
            throw new IllegalArgumentException("Sort expression should not be null");
        }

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
        setMetaInfo(new JSONObject()
                .put("type", "RetrieveXPathRawAction")
                .put("xpath", xpathQuery).put("amount", amount)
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

    public DataTable retrieveXPathRaw() throws ConnectionBusException, CoreException {
        DataTable rawObject = null;

        // A new request and retrieval schema are built on every call, so repeated calls do not
        // share state.
        XPathTextGetRequest request = connectionBus.createXPathTextGetRequest();
        if (request == null) {
            throw new CoreException("Connectionbus could not create a valid request");
        }

        request.setQuery(xpathQuery);
        // The variables map must be non-null here, because setVariables calls isEmpty on it.
        setVariables(request, variables);
        request.setResultType(ResultType.ENTITY);
        request.setQueryTimeout(timeout);

        RetrievalSchema retrievalSchema = connectionBus.createRetrievalSchema();
        retrievalSchema.setAmount(amount);
        retrievalSchema.setOffset(offset);

        // The root entity is the text before the first "[", after skipping two characters whenever
        // "//" occurs anywhere in the query. For example, "//Mod.Order[Total > 5]" has start 2 and
        // the bracket at index 11, which gives "Mod.Order".
        if (sort.size() > 0) {
            int firstSquareBracketIndex = xpathQuery.indexOf("[");
            int start = xpathQuery.indexOf("//") > -1 ? "//".length() : 0;

            String rootEntity = (firstSquareBracketIndex != -1 ? xpathQuery.substring(start, firstSquareBracketIndex)
                    : xpathQuery.substring(start)).trim();
            IMetaObject rootMetaObject = schemeManager.getMetaObject(rootEntity);

            for (Map.Entry<String, String> entry : sort.entrySet()) {

                String key = entry.getKey();
                // A key with one segment is looked up on the root entity. A key with three or more
                // segments is looked up on the entity named by its second-to-last segment, such as
                // Mod.Customer in "Mod.Order_Customer/Mod.Customer/Name". A key with two segments
                // gets no metadata lookup and is always added.
                String[] splittedKey = key.split("/");
                IMetaPrimitive metaPrimitive = null;

                if (splittedKey.length == 1) {
                    metaPrimitive = rootMetaObject.getMetaPrimitive(key);
                } else if (splittedKey.length >= 3) {
                    IMetaObject iMetaObject = schemeManager.getMetaObject(splittedKey[splittedKey.length - 2]);
                    metaPrimitive = iMetaObject.getMetaPrimitive(splittedKey[splittedKey.length - 1]);
                }

                // virtual attributes cannot be sorted on
                if (metaPrimitive == null || !metaPrimitive.isVirtual()) {
                    // The direction text is converted by SortDirection.parse. Keys whose attribute
                    // could not be resolved are still added.
                    retrievalSchema.addSortExpression(key, ISortExpression.SortDirection.parse(entry.getValue()));
                }
            }

        }
        // Association depth is set even when no sort is given, and the schema is attached only
        // once it is complete.
        retrievalSchema.setAssociationDepth(depth);
        request.setRetrievalSchema(retrievalSchema);

        Option<?> response = connectionBus.doRequest(getContext(), request);

        // An empty response is logged at debug level on the "Core" logger, and null is returned.
        // Callers in this package treat that as having no rows.
        if (response.nonEmpty()) {
            rawObject = (DataTable) response.get();
        } else {
            component.core().getLogger("Core").debug("Query result is not valid.");
        }
        return rawObject;
    }

    /**
     * An empty map leaves the request's parameters untouched. Otherwise each entry is added to a
     * newly created parameter map, which then replaces the request's parameters.
     */
    static void setVariables(XPathTextGetRequest request, Map<String, Object> allVars) {
        if (!allVars.isEmpty()) {
            IParameterMap params = request.createParameterMap();
            allVars.forEach((k, v) -> setParameter(params, k, v));
            request.setParameters(params);
        }
    }

    /**
     * A List is passed as is. Any other Collection, such as a Set, is copied into an ArrayList
     * first. Every other value is stored as a single parameter.
     */
    private static void setParameter(IParameterMap params, String k, Object v) {
        if (v instanceof List) {
            params.putCollection(k, (List) v);
        } else if (v instanceof Collection) {
            params.putCollection(k, new ArrayList((Collection) v));
        } else {
            params.put(k, v);
        }
    }
}
