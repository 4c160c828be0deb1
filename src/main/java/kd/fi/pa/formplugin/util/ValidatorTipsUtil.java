package kd.fi.pa.formplugin.util;

/**
 * 校验提示
 */
public class ValidatorTipsUtil {

    private ValidatorTipsUtil() {
    }

    /**
     * 校验模型是否为新版
     * @param modelId 模型id
     * @return 不是新版时的提示，是新版时为空
     */
    public static String isModelNewVersion(Long modelId) {
        throw new UnsupportedOperationException();
    }
}
