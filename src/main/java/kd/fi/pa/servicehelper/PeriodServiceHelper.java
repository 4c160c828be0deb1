package kd.fi.pa.servicehelper;

import java.util.Set;

/**
 * 期间状态服务：组织在分析模型下的期间是否打开
 */
public class PeriodServiceHelper {

    private PeriodServiceHelper() {
    }

    /**
     * @return 期间打开或模型不受期间控制时为true
     */
    public static boolean checkSingle(Long modelId, Long orgId, Long periodId) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return 每个组织的每个期间都打开时为true
     */
    public static boolean batchCheckPeriod(Long modelId, Set<Long> orgIds, Set<Long> periodIds) {
        throw new UnsupportedOperationException();
    }
}
