/*
 * Keeps a group of views in which at most one is selected, like a radio group for arbitrary views.
 * Each added view gets this object as its click listener. A click, setSelectedView or
 * setSelectedIndex updates selectedIndex and selectedView, sets every view's selected state to
 * match, and then notifies the listener. The class carries Dagger's @Module annotation and has an
 * @Inject no-argument constructor.
 */
package cn.velvirio.sc_uni_app.widget;

import android.view.View;
import android.view.View.OnClickListener;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import dagger.Module;

@Module
public class ViewSelectGroup implements OnClickListener
{
    /**
     * Insertion order defines the indexes reported to the listener.
     */
    private List<View> views = new ArrayList<>();

    private int selectedIndex = -1;

    private View selectedView = null;

    private OnSelectChangeListener listener = null;

    @Inject
    public ViewSelectGroup()
    {
        // Left Blank
    }

    public void addView(View view)
    {
        // Duplicates are ignored, so each view appears once and indexOf finds exactly one
        // position.
        if (views.contains(view))
        {
            return;
        }

        views.add(view);
        view.setOnClickListener(this);
    }

    public void removeView(View view)
    {
        // The click listener is cleared only for a view that was actually in the group.
        if (views.remove(view) && view.hasOnClickListeners())
        {
            view.setOnClickListener(null);
        }
    }

    public int getViewCount()
    {
        return views.size();
    }

    public View getSelectedView()
    {
        return selectedView;
    }

    public void setSelectedView(View view)
    {
        int position = -1;
        if (view != null)
        {
            position = views.indexOf(view);
        }

        // A null view, or one not in the group, clears the selection, and the listener still fires
        // with (null, -1).
        if (position < 0)
        {
            selectedIndex = -1;
            selectedView = null;
        }
        else
        {
            selectedIndex = position;
            selectedView = view;
        }

        checkViewsSelection();
        fireListener();
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int position)
    {
        // An out-of-range index such as -1 or views.size() clears the selection, and the listener
        // still fires.
        if (position < 0 || position >= views.size())
        {
            selectedIndex = -1;
            selectedView = null;
        }
        else
        {
            selectedIndex = position;
            selectedView = views.get(position);
        }

        checkViewsSelection();
        fireListener();
    }

    /**
     * Only the view identical to selectedView ends up selected; every other view is set
     * unselected.
     */
    protected void checkViewsSelection()
    {
        for (View view : views)
        {
            view.setSelected(view == selectedView);
        }
    }

    @Override
    public void onClick(View view)
    {
        int position = views.indexOf(view);
        // For a view not in the group, this drops its click listener and clears selectedView. It
        // leaves selectedIndex, the views' selected states and the listener untouched.
        if (position < 0)
        {
            // Bad view
            view.setOnClickListener(null);
            selectedView = null;
            return;
        }

        selectedIndex = position;
        selectedView = view;
        checkViewsSelection();
        // Fires even when the clicked view was already the selected one.
        fireListener();
    }

    public void setListener(OnSelectChangeListener listener)
    {
        this.listener = listener;
    }

    public boolean hasListener()
    {
        return (listener != null);
    }

    protected void fireListener()
    {
        if (listener != null)
        {
            listener.onViewSelectChanged(selectedView, selectedIndex);
        }
    }

    public static interface OnSelectChangeListener
    {
        /**
         * The fired method when the view on selected is changed.
         */
        public void onViewSelectChanged(View selectedView, int selectIndex);
    }
}
