/*
 * Base of the expandable lists whose every group row has exactly one child row showing more of the
 * same item. Subclasses build the group and child views.
 */
package j1;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the item list and the inflater for its subclasses. Group i and its one child both resolve
 * to items.get(i), so the subclasses only have to build the two views.
 */
abstract class SingleChildAdapter<T> extends BaseExpandableListAdapter {

    protected final LayoutInflater inflater;
    protected final List<T> items;

    SingleChildAdapter(Context context, List<T> items) {
        this.inflater = LayoutInflater.from(context);
        // A null list becomes empty, which gives zero groups. The given list is kept by reference.
        this.items = items != null ? items : new ArrayList<T>();
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child, whatever the position. An empty list still shows nothing, because it
        // has no groups.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child index is ignored, and the child is the same object as its group.
        return items.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // This is always 0 here, because each group has only child 0. With hasStableIds false, all
        // ids are plain positions.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows cannot be selected as list items. In StorageAdapter the child row's buttons
        // still take clicks through their own listeners.
        return false;
    }

    /**
     * Shared null-to-"" helper for the subclasses' setText calls.
     */
    static String text(String value) {
        return value != null ? value : "";
    }
}
