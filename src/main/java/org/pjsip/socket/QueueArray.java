/*
 * Fixed-capacity circular byte buffer in which every public method locks the instance, so one
 * thread can append while another takes exact-length chunks. Head and size together locate the
 * data. A write or read that crosses the end of the array is split into two copies.
 */
package org.pjsip.socket;

/**
 * 线程安全的字节环形队列：接收线程写入，处理线程按长度取出
 */
public class QueueArray {
    private final byte[] buffer;
    private final String name;
    private int head = 0;   // 下一个读取位置
    private int size = 0;   // 有效字节数

    public QueueArray(int capacity, String name) {
        this.buffer = new byte[capacity];
        this.name = name;
    }

    /**
     * 空间不足时不写入，返回 false
     */
    public synchronized boolean enqueue(byte[] src, int len) {
        // All or nothing: a chunk larger than the free space is refused whole, never partly
        // written.
        if (src == null || len < 0 || len > src.length || len > buffer.length - size) {
            return false;
        }
        // Example: capacity 8, head 6 and size 1 give tail 7; enqueuing 3 bytes copies 1 byte to
        // index 7 and 2 bytes to indexes 0 and 1.
        int tail = (head + size) % buffer.length;
        int first = Math.min(len, buffer.length - tail);
        System.arraycopy(src, 0, buffer, tail, first);
        System.arraycopy(src, first, buffer, 0, len - first);
        size += len;
        return true;
    }

    /**
     * 取出 n 字节；不足 n 字节时返回 null，队列不变
     */
    public synchronized byte[] dequeue(int n) {
        if (n < 0 || n > size) {
            return null;
        }
        // A request of 0 bytes returns an empty array and leaves the queue unchanged.
        byte[] out = new byte[n];
        int first = Math.min(n, buffer.length - head);
        System.arraycopy(buffer, head, out, 0, first);
        System.arraycopy(buffer, 0, out, first, n - first);
        head = (head + n) % buffer.length;
        size -= n;
        return out;
    }

    public synchronized int getValidSize() {
        return size;
    }

    public synchronized void clearQueue() {
        // Only resets the indexes; old bytes stay in the array and are overwritten by later
        // writes.
        head = 0;
        size = 0;
    }

    @Override
    public String toString() {
        return "QueueArray{" + name + ", " + getValidSize() + "/" + buffer.length + "}";
    }
}
