/*
 * Defines four shared executors whose threads come from this factory. The factory names each
 * thread by pool and sequence and resets it to non-daemon, normal priority.
 */
package cn.jaldevel.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskThreadPoolFactory implements ThreadFactory {

    /**
     * Every pool uses an unbounded queue, and ThreadPoolExecutor adds threads above core size only
     * when the queue is full. So this maximum is not reached, and each pool runs at most its core
     * count, or one thread when that is zero.
     */
    private final static int MAX_POOL_SIZE = 6;

    /**
     * Must stay declared above the executors, because static fields initialize in order and each
     * executor builds a factory that reads it.
     */
    private static final AtomicInteger POOL_NUMBER = new AtomicInteger(1);

    public final static ExecutorService COMMON_EXECUTOR = new ThreadPoolExecutor(1,
            MAX_POOL_SIZE, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new TaskThreadPoolFactory("common"));

    public final static ExecutorService VIDEO_MANAGER_EXECUTOR = new ThreadPoolExecutor(1,
            MAX_POOL_SIZE, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new TaskThreadPoolFactory("video exe"));

    public final static ExecutorService AUDIO_VIDEO_EXECUTOR = new ThreadPoolExecutor(0,
            MAX_POOL_SIZE, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new TaskThreadPoolFactory("audio-video"));

    public final static ExecutorService RECORDER_EXECUTOR = new ThreadPoolExecutor(2,
            MAX_POOL_SIZE, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new TaskThreadPoolFactory("recorder"));


    private final ThreadGroup group;

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;

    static {
        ((ThreadPoolExecutor) RECORDER_EXECUTOR).allowCoreThreadTimeOut(true);
    }


    /**
     * The first factory built, for "common", gets the prefix sip-th-pool-common-p_1-t_, and its
     * first thread ends in p_1-t_1.
     */
    TaskThreadPoolFactory(String poolName) {
        SecurityManager s = System.getSecurityManager();
        group = (s != null) ? s.getThreadGroup() : Thread.currentThread()
                .getThreadGroup();
        namePrefix = "sip-th-pool-" + poolName +"-p_"+ POOL_NUMBER.getAndIncrement() + "-t_";
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(group, r, namePrefix
                + threadNumber.getAndIncrement(), 0);
        // New threads inherit daemon status and priority from the creating thread, so both are
        // reset.
        if (t.isDaemon()) {
            t.setDaemon(false);
        }
        if (t.getPriority() != Thread.NORM_PRIORITY) {
            t.setPriority(Thread.NORM_PRIORITY);
        }

        return t;
    }
}
