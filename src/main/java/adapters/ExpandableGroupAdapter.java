/*
 * Feeds an expandable list with contact groups and, for each group position, the contact items
 * under it. setData swaps both collections together from a GroupData bundle and refreshes.
 * Children are looked up in the sparse array by the group's position in the list, not by its key.
 * Row views come from the group and item objects themselves through the shared inflater, and row
 * ids come from their group and contact keys.
 */
package adapters;

import app.contacts.ContactGroup;
import app.contacts.ContactItem;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

/** Adapter for displaying data in expandable groups */
public class ExpandableGroupAdapter extends BaseExpandableListAdapter {

    /**
     * Pairs the group list with its children so both are replaced together; childrenByGroup is
     * keyed by index into groups.
     */
    public static class GroupData {
        public List<ContactGroup> groups;
        public SparseArray<List<ContactItem>> childrenByGroup;
        public GroupData(List<ContactGroup> groups, SparseArray<List<ContactItem>> childrenByGroup) {
            this.groups = groups;
            this.childrenByGroup = childrenByGroup;
        }
    }

    private List<ContactGroup> groups;
    private SparseArray<List<ContactItem>> childrenByGroup;
    private final LayoutInflater inflater;

    public ExpandableGroupAdapter(final Context context) {
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        groups = new ArrayList<>();
        childrenByGroup = new SparseArray<>();
    }

    public void setData(GroupData data) {
        if (data != null) {
            groups = data.groups;
            childrenByGroup = data.childrenByGroup;
        } else {
            // With null data both collections become null; getGroupCount and getChildrenCount then
            // report 0, so the list shows nothing.
            groups = null;
            childrenByGroup = null;
        }
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns null both for a group position with no entry in the sparse array and for a child
        // position past the end of its list, e.g. childPosition 3 in a group of 3 items.
        if (childrenByGroup.get(groupPosition) != null) {
            final List<ContactItem> partitionItems = childrenByGroup.get(groupPosition);
            if (childPosition < partitionItems.size())
                return childrenByGroup.get(groupPosition).get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        final ContactItem item = childrenByGroup.get(groupPosition).get(childPosition);
        if (item == null)
            String.format("Child ID at %d, %d is null!", groupPosition, childPosition);
        // A null item gets id 0.
        return item != null ? item.getContactKey() : 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastItem, View convertView, ViewGroup parent) {
        final ContactItem data = childrenByGroup.get(groupPosition).get(childPosition);
        if (data == null)
            String.format("Child VIEW at %d, %d is null!", groupPosition, childPosition);
        return data != null ? data.getView(convertView, inflater, parent) : null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final List<ContactItem> contactItems = childrenByGroup.get(groupPosition);
        // A group position with no sparse-array entry counts as having no children.
        return contactItems != null ? contactItems.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Positions at or past the end give null rather than throwing.
        return groupPosition < groups.size() ? groups.get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return groups != null ? groups.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        final ContactGroup item = groups.get(groupPosition);
        return item != null ? item.getGroupKey() : 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final ContactGroup data = groups.get(groupPosition);
        if (data == null)
            String.format("Group VIEW at %d is null!", groupPosition);
        // The group view is only built when a parent is given; otherwise null is returned.
        return parent != null ? data.getView(convertView, inflater, parent) : null;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        final ContactGroup item = groups.get(groupPosition);
        if (item != null) item.setExpanded(true);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        final ContactGroup item = groups.get(groupPosition);
        if (item != null) item.setExpanded(false);
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the group and contact keys from getGroupId and getChildId, so the list can track
        // rows across setData calls as long as those keys stay the same.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
