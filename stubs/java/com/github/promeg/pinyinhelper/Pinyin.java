// Stand-in for TinyPinyin (com.github.promeg:tinypinyin), which no registry serves: hands the
// conversion on to pinyin4j (com.belerweb:pinyin4j). Each Chinese character becomes its first
// reading in upper case without tone, other characters are copied as they are, and the separator
// goes between characters.
package com.github.promeg.pinyinhelper;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class Pinyin {

    public static String toPinyin(String str, String separator) {
        if (str == null || str.length() == 0) {
            return str;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            String[] readings;
            try {
                readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // 只有“带声调符号 + 非 WITH_U_UNICODE”的组合才会抛出，这里不会出现
                throw new IllegalStateException(e);
            }
            if (readings != null && readings.length > 0) {
                result.append(readings[0]);
            } else {
                result.append(c);
            }
            if (i < str.length() - 1) {
                result.append(separator);
            }
        }
        return result.toString();
    }
}
