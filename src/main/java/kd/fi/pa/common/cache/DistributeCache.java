/*
 * Keeps one DistributeCache per module code in a process-wide ConcurrentHashMap. The constructor
 * is private, so getCache is the only source, and its computeIfAbsent creates each instance once.
 */
package kd.fi.pa.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按模块划分的缓存，每个模块一个实例，保存在本进程内存中
 */
public final class DistributeCache {

    private static final Map<String, DistributeCache> CACHES = new ConcurrentHashMap<>(4);

    private DistributeCache() {
    }

    /**
     * 取模块的缓存，不存在时创建，不抛异常
     * @param module 业务模块
     * @return 该模块的缓存
     */
    public static DistributeCache getCache(IDataCacheModule module) {
        return CACHES.computeIfAbsent(module.getCode(), code -> new DistributeCache());
    }
}
