/*
 * Generic contract for one kind of contact entity: loading local and remote data, silent single
 * and batch add or update, lookup by an ids string, and notifications sent with a type string and
 * an optional entity.
 */
package velvirio.cn.contact.manager;

import java.util.Collection;
import java.util.List;

public interface IBaseContactServer<T> {
    /**
     * 加载本地数据库数据
     */
    void loadLocalData();

    void clearLocalData();

    void loadRemoteData();

    void loadRemoteChangeByTime(String time);

    void loadSingleRemoteData(int id);

    void clearSingleRemoteData(String ids);

    void recycle();

    // 静默增加
    void addSilence(T entity);

    // 批量静默增加
    void batchAddSilence(Collection<T> collection);

    // 静默更新
    void updateSilence(T entity);

    // 批量静默更新
    void batchUpdateSilence(Collection<T> collection);

    List<T> getListByIds(String ids);

    // 发送通知
    void sendEvent(String type);

    // 发送通知
    void sendEvent(String type, T entity);
}
