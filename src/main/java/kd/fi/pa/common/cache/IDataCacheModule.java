package kd.fi.pa.common.cache;

/**
 * 缓存所属的业务模块，不同模块的缓存互不相见
 */
public interface IDataCacheModule {

    /** 盈利能力分析 */
    IDataCacheModule PA = () -> "fi-pa";

    /**
     * @return 模块编码
     */
    String getCode();
}
