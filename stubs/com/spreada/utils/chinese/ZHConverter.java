package com.spreada.utils.chinese;

import com.luhuiguo.chinese.ChineseUtils;

/**
 * Stand-in for the simplified/traditional Chinese converter that the project was built with;
 * the conversion itself is done by the chinese-utils package.
 */
public class ZHConverter {
    public static final int TRADITIONAL = 0;

    public static String convert(String text, int converterType) {
        return converterType == TRADITIONAL ? ChineseUtils.toTraditional(text) : text;
    }
}
