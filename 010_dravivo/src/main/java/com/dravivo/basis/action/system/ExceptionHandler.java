/*
 * Sweeps the action manager's list of pending futures as a system-context core action. Each
 * finished future is read so that any exception it ended with is logged under the "ActionManager"
 * logger, and then it is removed from the manager. Futures still running are left in place for a
 * later sweep, and the action always reports true.
 */
package com.dravivo.basis.action.system;

import com.dravivo.basis.actionmanagement.ActionManager;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.internal.ICore;
import com.dravivo.logging.ILogNode;
import org.json.JSONObject;

import java.util.concurrent.Future;

public class ExceptionHandler extends CoreAction<Boolean> {

    private final ActionManager actionManager;
    private final ILogNode logger;

    public ExceptionHandler(ActionManager actionManager, ICore core) {
        super(core.createSystemContext());
        setMetaInfo(new JSONObject().put("type", "ExceptionHandler"));
        this.actionManager = actionManager;
        logger = core.getLogger("ActionManager");
    }

    @Override
    public Boolean execute() {
        int i = 0;
        while(i < actionManager.getFuturesSize()) {
            Future<?> future = actionManager.getFuture(i);
            if(future.isDone()) {
                try {
                    future.get();
                } catch (Exception e) {
                    logger.error("Exception in VOID action:: ", e);
                }
                actionManager.removeFuture(future);
            } else {
                // The index moves forward only past futures that are still running. After a
                // removal the same index is read again, so the loop stops only once every
                // remaining future is unfinished.
                i++;
            }
        }
        return true;
    }
}
