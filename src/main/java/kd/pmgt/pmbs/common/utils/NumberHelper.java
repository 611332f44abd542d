/*
 * Converts any value to BigDecimal through its trimmed text, treating null and blank text as zero.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 数值帮助类
 */
public class NumberHelper {

    /** 转为 BigDecimal：null 或空串为 0 */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        // Text that is not a number makes the BigDecimal constructor throw NumberFormatException.
        return StringUtils.isBlank(text) ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
