// Stand-in for the host platform (kd.bos): calls to another application's service. That service
// (the management-accounting fetch-data service, macc/faf) cannot be had: the call is recorded in
// the output ("invoke ...") and returns null.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.stub.Host;

/** Records the call of another application's service and returns null. */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Host.log("invoke " + cloud + "/" + app + "/" + service + "." + method + " " + Host.text(Arrays.asList(args)));
        return null;
    }
}
