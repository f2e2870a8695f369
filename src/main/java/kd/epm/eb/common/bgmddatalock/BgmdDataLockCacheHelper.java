package kd.epm.eb.common.bgmddatalock;

public class BgmdDataLockCacheHelper {

    /** Drops the cached locks of the model and business model, so that they are read again. */
    public static void clearDataLock(Long modelId, Long bizModelId) {
        BgmdDataLockService.getInstance().remove(modelId, bizModelId);
    }
}
