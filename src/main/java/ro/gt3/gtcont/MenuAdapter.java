/*
 * Feeds a two-level expandable menu from two insertion-ordered maps. Group keys map to header
 * titles, and each group key maps to its own map of child keys to child titles. getKey turns a
 * position into a key by walking a map in insertion order, so display order is the order entries
 * were put into the maps. Group headers pick an icon and color from the group key. The child at
 * currentGroup/currentChild is drawn highlighted; callers set these public fields.
 */
package ro.gt3.gtcont;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class MenuAdapter extends BaseExpandableListAdapter {
	 
	/**
	 * Selected child position, compared in getChildView; -1 in both fields means nothing is
	 * highlighted.
	 */
	public int currentChild = -1;
	public int currentGroup = -1;

    private Context mContext;
    /**
     * Group key to header title; its iteration order defines the group positions.
     */
    private LinkedHashMap<String, String> mListDataHeader;
    /**
     * Group key to that group's child map; a group with no entry has no children.
     */
    private LinkedHashMap<String, LinkedHashMap<String, String>> mListDataChild;
    ExpandableListView expandList;
     
    /**
     * Keeps the caller's maps themselves, so later changes to them show up once the list redraws.
     */
    public MenuAdapter(Context context, LinkedHashMap<String, String> listDataHeader,
                                 LinkedHashMap<String, LinkedHashMap<String, String>> listChildData
            ) {
        this.mContext = context;
        this.mListDataHeader = listDataHeader;
        this.mListDataChild = listChildData;
    }
 
    @Override
    public int getGroupCount() {
    	return this.mListDataHeader.size();
    }
 
    @Override
    public int getChildrenCount(int groupPosition) {
    	String key = getKey(mListDataHeader, groupPosition);
    	// A missing child map gives zero children, so that group expands to nothing.
    	return (this.mListDataChild.get(key) != null ? this.mListDataChild.get(key).size() : 0);
    }
 
    @Override
    public Object getGroup(int groupPosition) {
    	return this.mListDataHeader.get(getKey(mListDataHeader, groupPosition));
    }
 
    @Override
    public Object getChild(int groupPosition, int childPosition) {
    	// Valid only for groups that have a child map. The list asks only for positions below
    	// getChildrenCount, which is zero for such groups.
    	String group = getKey(mListDataHeader, groupPosition);
    	String key = getKey(this.mListDataChild.get(group), childPosition);
    	return this.mListDataChild.get(group).get(key);
    }
 
    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return groupPosition;
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }
 
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menulistheader, null);
        }
 
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.submenu);
        ImageView headerIcon = (ImageView) convertView.findViewById(R.id.iconimage);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        lblListHeader.setText(headerTitle);
        // The default text color is set on every bind, before the switch, because a recycled
        // header may still carry the accent color from another group.
        lblListHeader.setTextColor(0xffeeeeee);

        String groupName = getKey(mListDataHeader, groupPosition);

        // Icon and color are chosen by group key, not title. fast_invoicing and any unlisted key
        // get the accent color on both icon and text. The other listed keys get their own icon in
        // the default color.
        switch (groupName) {
            case "fast_invoicing":
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_color_wand_outline).
                                color(0xff00c809).
                                actionBarSize()
                );
                lblListHeader.setTextColor(0xff00c809);
                break;
            case "parameters":
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_settings).
                                color(0xffeeeeee).
                                actionBarSize()
                );
                break;
            case "reports":
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_pie_outline).
                                color(0xffeeeeee).
                                actionBarSize()
                );
                break;
            case "treasury":
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_barcode_outline).
                                color(0xffeeeeee).
                                actionBarSize()
                );
                break;
            case "erp":
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_briefcase_outline).
                                color(0xffeeeeee).
                                actionBarSize()
                );
                break;
            case "crm":
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_people_outline).
                                color(0xffeeeeee).
                                actionBarSize()
                );
                break;
            case "operations":
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_color_filter_outline).
                                color(0xffeeeeee).
                                actionBarSize()
                );
                break;
            case "outputs":
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_upload_outline).
                                color(0xffeeeeee).
                                actionBarSize()
                );
                break;
            case "inputs":
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_download_outline).
                                color(0xffeeeeee).
                                actionBarSize()
                );
                break;
            case "settings":
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_gear_outline).
                                color(0xffeeeeee).
                                actionBarSize()
                );
                break;
            default:
                headerIcon.setImageDrawable(
                        new IconDrawable(
                                this.mContext,
                                IoniconsIcons.ion_ios_pulse).
                                color(0xff00c809).
                                actionBarSize()
                );
                lblListHeader.setTextColor(0xff00c809);
                break;
        }
        return convertView;
    }
 
    @Override
    public View getChildView(final int groupPosition, 
    						final int childPosition, 
    						boolean isLastChild, 
    						View convertView, 
    						ViewGroup parent) {
 
        final String childText = (String) getChild(groupPosition, childPosition);
 
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menulistsubmenu, null);
        }
        
        // The background is set in both branches so a recycled row never keeps the highlight from
        // another position.
        if (currentGroup == groupPosition && currentChild == childPosition) {
        	convertView.setBackgroundColor(0xff205c9b);
        } else {
        	convertView.setBackgroundColor(0xff3e454c);
        }
 
        TextView txtListChild = (TextView) convertView.findViewById(R.id.submenu);
        txtListChild.setText(childText);
        return convertView;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports as selectable, so child clicks are delivered for all of them.
        return true;
    } 
    
    /**
     * Advances the key iterator past index entries and returns the next key, so the cost grows
     * with the index. For keys a, b, c and index 1, it skips a and returns b. An index at or past
     * the size throws NoSuchElementException.
     */
    public String getKey(LinkedHashMap<String, String> map, int index) {
        Iterator<String> itr = map.keySet().iterator();
        for (int i = 0; i < index; i++) {
            itr.next();
        }
        return itr.next();
    }
}
