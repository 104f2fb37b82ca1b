package cn.com.broadlink.econtrol.plus.http;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers the accessors use to turn a bean into request headers or parameters.
 */
public final class DataParseUtils {

    private DataParseUtils() {
    }

    /**
     * The instance fields of clazz and of its superclasses, stopping before stopClass (pass
     * Object.class for the whole chain). Static and synthetic fields (serialVersionUID, a
     * Parcelable's CREATOR, an inner class's outer reference) are left out. Superclass fields
     * come first, each class's fields in declaration order.
     */
    public static List<Field> getFields(Class<?> clazz, Class<?> stopClass) {
        List<Class<?>> chain = new ArrayList<Class<?>>();
        for (Class<?> c = clazz; c != null && c != stopClass; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                fields.add(field);
            }
        }
        return fields;
    }
}
