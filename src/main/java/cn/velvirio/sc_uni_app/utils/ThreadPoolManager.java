/*
 * Holds one eagerly created, process-wide pair of executors: a four-thread pool for general tasks
 * and a single thread for page data loading.
 */
package cn.velvirio.sc_uni_app.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池：通用任务与分页数据加载
 */
public class ThreadPoolManager {

    private static final ThreadPoolManager instance = new ThreadPoolManager();

    private final ExecutorService commonExecutor = Executors.newFixedThreadPool(4);
    /**
     * One thread, so page loads run one at a time in the order submitted.
     */
    private final ExecutorService pageDataLoadExecutor = Executors.newSingleThreadExecutor();

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    /**
     * Exposed as Executor, so callers can submit work but not shut the pool down.
     */
    public Executor getCommonExecutor() {
        return commonExecutor;
    }

    public Executor getPageDataLoadExecutor() {
        return pageDataLoadExecutor;
    }
}
