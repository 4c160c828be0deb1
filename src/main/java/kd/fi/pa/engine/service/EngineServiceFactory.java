package kd.fi.pa.engine.service;

/**
 * 执行引擎服务工厂
 */
public final class EngineServiceFactory {

    private EngineServiceFactory() {
    }

    /**
     * @return 同步执行引擎
     */
    public static ExecuteEngineService getExecuteEngineService() {
        // 引擎随规则执行一起实现
        throw new UnsupportedOperationException();
    }

    /**
     * @return 异步任务执行引擎
     */
    public static TaskExecuteEngineService getTaskExecuteEngineService() {
        // 引擎随规则执行一起实现
        throw new UnsupportedOperationException();
    }
}
