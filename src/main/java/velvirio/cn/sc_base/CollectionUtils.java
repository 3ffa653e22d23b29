/*
 * Treats a null collection the same as an empty one.
 */
package velvirio.cn.sc_base;

import java.util.Collection;

/**
 * @Description: 集合工具类
 */
public class CollectionUtils {

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
