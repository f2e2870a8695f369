package kd.epm.eb.common.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Checks of the numbers (codes) users give.
 */
public class NumberCheckUtils {

    private static final int MAX_LENGTH = 50;

    private NumberCheckUtils() {
    }

    /**
     * The reason a number is refused: empty, longer than 50, or holding other than letters,
     * digits, "_", "-" and "."; empty when it is fine (a caller appends it to its own message).
     */
    public static String checkNumberRule(String number) {
        if (StringUtils.isBlank(number)) {
            return ResManager.loadKDString("编码不能为空。", "NumberCheckUtils_0", "epm-eb-common");
        }
        if (number.length() > MAX_LENGTH) {
            return ResManager.loadKDString("编码长度不能超过50。", "NumberCheckUtils_1", "epm-eb-common");
        }
        if (!number.matches("[A-Za-z0-9_.\\-]+")) {
            return ResManager.loadKDString("编码只能包含字母、数字、“_”、“-”和“.”。", "NumberCheckUtils_2", "epm-eb-common");
        }
        return "";
    }
}
