/*
 * Pages image and video entries out of two providers, keeping a separate running count for each
 * kind. Each get call passes LIMIT and that count to its provider's getList, turns a null result
 * into an empty list, sorts the batch newest first by modify time, then adds the batch size to the
 * count, so repeated calls move on through the items. The setters let a caller move a count, for
 * example back to 0 to reload from the start.
 */
package cn.velvirio.sc_uni_app.utils.file;

import android.content.Context;

import cn.velvirio.sc_uni_app.vo.ShowBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProviderManager {

    /**
     * Batch size passed to every provider call.
     */
    private static final int LIMIT = 32 ;
    private ImgProvider mImgProvider;
    private VideoProvider mVideoProvider;
    /**
     * Items already returned, passed as the starting point of the next request.
     */
    private int hasGetVideoSize = 0;
    private int hasGetImgSize = 0;

    public ProviderManager(Context context){
        context.getApplicationContext();
        // Providers get the application context rather than the passed one, so they do not hold
        // onto an activity.
        mImgProvider = new ImgProvider(context.getApplicationContext());
        mVideoProvider = new VideoProvider(context.getApplicationContext());
    }

    public int getHasGetVideoSize() {
        return hasGetVideoSize;
    }

    public void setHasGetVideoSize(int hasGetVideoSize) {
        this.hasGetVideoSize = hasGetVideoSize;
    }

    public int getHasGetImgSize() {
        return hasGetImgSize;
    }

    public void setHasGetImgSize(int hasGetImgSize) {
        this.hasGetImgSize = hasGetImgSize;
    }

    public List<ShowBean> getVideoBeanList(){
        List<ShowBean> videoList = mVideoProvider.getList(LIMIT,hasGetVideoSize);
        if (videoList == null){
            videoList = new ArrayList<>();
        }
        Collections.sort(videoList, new Comparator<ShowBean>() {
            @Override
            public int compare(ShowBean showBean, ShowBean t1) {
                // Subtracting in this order sorts descending: with times 300 and 500,
                // compare(300-item, 500-item) gives 200, putting the 500 item first.
                return (int) (t1.getModifyTime()-showBean.getModifyTime());
            }
        });
        // The count grows by the number actually returned, so an empty or null batch leaves it
        // unchanged; sorting is per batch only.
        hasGetVideoSize = hasGetVideoSize + videoList.size();
        return videoList;
    }

    public List<ShowBean> getImgBeanList(){
        List<ShowBean> imgList = mImgProvider.getList(LIMIT,hasGetImgSize);
        if (imgList ==null){
            imgList = new ArrayList<>();
        }
        Collections.sort(imgList, new Comparator<ShowBean>() {
            @Override
            public int compare(ShowBean showBean, ShowBean t1) {
                return (int) (t1.getModifyTime()-showBean.getModifyTime());
            }
        });
        // Same paging rule as for videos, using the image count.
        hasGetImgSize = hasGetImgSize + imgList.size();
        return imgList;
    }
}
