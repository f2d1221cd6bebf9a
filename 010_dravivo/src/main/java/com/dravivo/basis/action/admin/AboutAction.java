/*
 * An admin action, named "about", that copies each entry of the runtime's about map into a new
 * JSON object and returns it, ignoring params.
 */
package com.dravivo.basis.action.admin;

import com.dravivo.basis.component.MxRuntime;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class AboutAction extends RuntimeAdminAction {

  public AboutAction(MxRuntime runtime) {
    super("about", "About Dravivo Runtime", runtime);
  }

  @Override
  public JSONObject call(JSONObject params) throws JSONException {
    JSONObject about = new JSONObject();
    for (Map.Entry<String, ?> e : runtime.about().entrySet()) {
      about.put(e.getKey(), e.getValue());
    }
    return about;
  }
}
