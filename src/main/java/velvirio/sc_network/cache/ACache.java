/*
 * Disk cache that stores one Java-serialized value per key, each in its own file named by the
 * key's hash code in hex. Each file holds the expiry time, the key and the value in that order,
 * and a read checks the key and the expiry before returning the value.
 */
package velvirio.sc_network.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 磁盘缓存: 每个key一个文件, 文件内保存过期时间、key和序列化的对象, 过期后读取时删除
 */
public class ACache {
    /**
     * One instance per absolute directory path, so callers that share a directory also share the
     * synchronized methods' lock.
     */
    private static final Map<String, ACache> instances = new HashMap<>();

    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    public static ACache get(File cacheDir) {
        synchronized (instances) {
            String path = cacheDir.getAbsolutePath();
            ACache cache = instances.get(path);
            if (cache == null) {
                cache = new ACache(cacheDir);
                instances.put(path, cache);
            }
            return cache;
        }
    }

    /**
     * @param saveTime 保存时间, 单位秒
     */
    public synchronized void put(String key, Serializable value, int saveTime) {
        // Multiplying by 1000L keeps the product in long arithmetic; a week, 604800 s, adds
        // 604800000 ms.
        long deadline = System.currentTimeMillis() + saveTime * 1000L;
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(fileOf(key)));
            out.writeLong(deadline);
            out.writeUTF(key);
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write deletes the partial file, so a later read does not find a truncated
            // entry.
            fileOf(key).delete();
        } finally {
            close(out);
        }
    }

    /**
     * 不存在或已过期返回null
     */
    public synchronized Object getAsObject(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        boolean expired = false;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            long deadline = in.readLong();
            // Two keys with equal hash codes map to the same file; a stored key that differs means
            // the entry belongs to the other key, so null is returned.
            if (!key.equals(in.readUTF())) {
                return null;
            }
            if (System.currentTimeMillis() > deadline) {
                expired = true;
                return null;
            }
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
            // An expired file is deleted only after its stream has been closed.
            if (expired) {
                file.delete();
            }
        }
    }

    public synchronized boolean remove(String key) {
        return fileOf(key).delete();
    }

    private File fileOf(String key) {
        return new File(cacheDir, Integer.toHexString(key.hashCode()));
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
