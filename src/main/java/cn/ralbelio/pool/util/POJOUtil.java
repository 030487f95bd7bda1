/*
 * Builds a multi-line text dump of any object by listing each field its class declares and reading
 * the field's value through its public getter, found by Util.getValueFromPojo. A header and a
 * footer line carry the class name.
 */
package cn.ralbelio.pool.util;

import cn.ralbelio.pool.constants.CmmConstants;

import java.lang.reflect.Field;

/**
 * POJO工具类.
 * POJO:Plain Ordinary Java Object 简单Java对象 
 * 
 */
public class POJOUtil {

    /**
     * pojoToString 输出pojo的所有成员变量.
     * 
     * @param obj
     *            需要输出的对象。
     * @return pojo的详细信息
     */
    public static String pojoToString(Object obj) {
        StringBuffer stringBuffer = new StringBuffer();
        // A null argument yields a fixed message with no header or footer.
        if (null == obj) {
            stringBuffer.append("object was not instanceof Object");
            return stringBuffer.toString();
        }
        stringBuffer.append(CmmConstants.SYSTEM_LINE_SEPARARATOR).append("Object type: ")
                .append(obj.getClass().getName()).append(". toString:start====");

        // Only fields declared by the runtime class itself are listed, not inherited ones. A field
        // with no public getter makes getValueFromPojo throw. The catch below then stops the
        // listing at that field, but the footer is still appended.
        Field[] fields = obj.getClass().getDeclaredFields();
        String key = null;
        try {
            for (int i = 0; i < fields.length; i++) {
                key = fields[i].getName();
                stringBuffer.append(CmmConstants.SYSTEM_LINE_SEPARARATOR);
                stringBuffer.append(key).append(" = ").append(Util.getValueFromPojo(obj, key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stringBuffer.append(CmmConstants.SYSTEM_LINE_SEPARARATOR);
        stringBuffer.append("Object type: ").append(obj.getClass().getName()).append(". toString:end====")
                .append(CmmConstants.SYSTEM_LINE_SEPARARATOR);
        return stringBuffer.toString();
    }
}
