/*
 * Hands out one shared instance of each execution engine, created when the class loads, so every
 * caller gets the same object and shares whatever state that engine keeps.
 */
package kd.fi.pa.engine.service;

/**
 * 执行引擎服务工厂
 */
public final class EngineServiceFactory {

    private static final ExecuteEngineService EXECUTE_ENGINE_SERVICE = new ExecuteEngineServiceImpl();
    private static final TaskExecuteEngineService TASK_EXECUTE_ENGINE_SERVICE = new TaskExecuteEngineServiceImpl();

    private EngineServiceFactory() {
    }

    /**
     * @return 同步执行引擎
     */
    public static ExecuteEngineService getExecuteEngineService() {
        return EXECUTE_ENGINE_SERVICE;
    }

    /**
     * @return 任务执行引擎
     */
    public static TaskExecuteEngineService getTaskExecuteEngineService() {
        return TASK_EXECUTE_ENGINE_SERVICE;
    }
}
