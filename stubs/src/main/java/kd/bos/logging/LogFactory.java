// Stand-in for the host platform (kd.bos): the logger factory.
package kd.bos.logging;

/**
 * Loggers that print to standard error: info, warn and error, unless the system property
 * "kd.log" is "error" (errors only) or "off".
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            private void print(String level, boolean error, String msg, Throwable t) {
                String mode = System.getProperty("kd.log", "info");
                if ("off".equals(mode) || "error".equals(mode) && !error) {
                    return;
                }
                System.err.println("[" + level + "] " + name + ": " + msg);
                if (t != null) {
                    t.printStackTrace();
                }
            }

            public void info(String msg) {
                print("INFO", false, msg, null);
            }

            public void warn(String msg) {
                print("WARN", false, msg, null);
            }

            public void error(String msg) {
                print("ERROR", true, msg, null);
            }

            public void error(String msg, Throwable t) {
                print("ERROR", true, msg, t);
            }

            public void error(Throwable t) {
                print("ERROR", true, String.valueOf(t), t);
            }

            public boolean isErrorEnabled() {
                return true;
            }
        };
    }
}
