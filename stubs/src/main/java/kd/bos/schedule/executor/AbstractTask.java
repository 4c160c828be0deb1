// Stand-in for the host platform (kd.bos): the base class of scheduled tasks.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** The scheduler makes the task with its no-argument constructor and calls {@link #execute}. */
public abstract class AbstractTask {

    /** Runs the task with the job's parameters. */
    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
