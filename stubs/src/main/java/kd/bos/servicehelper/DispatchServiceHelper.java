// Stand-in for the host platform (kd.bos): calls to another application's service. That service
// (the management-accounting fetch-data service, macc/faf) cannot be had: the call is logged and
// returns null.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.logging.LogFactory;

/** Logs the call of another application's service and returns null. */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        LogFactory.getLog(DispatchServiceHelper.class).info("invokeBizService " + cloud + "/" + app + "/" + service
                + "." + method + Arrays.deepToString(args) + " (not available here, returns null)");
        return null;
    }
}
