package beldalia.smartgestdom.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import beldalia.smartgestdom.R;

/**
 * Shared body of the expandable lists made of plain text: group i is labelled parentItems[i],
 * and its rows are the ArrayList<String> at childtems[i], each with an icon. Subclasses choose
 * the icon of a row and may style a group's text.
 */
abstract class TexteExpAdapter extends BaseExpandableListAdapter {

	private ArrayList<String> parentItems;
	private ArrayList<Object> childtems;
	private LayoutInflater inflater;

	/**
	 * Both lists are held by reference and must stay index-aligned. Call setInflater before any
	 * view is built, because inflater starts null.
	 */
	TexteExpAdapter(ArrayList<String> parents, ArrayList<Object> childern) {
		this.parentItems = parents;
		this.childtems = childern;
	}

	public void setInflater(LayoutInflater inflater, Activity act) {
		this.inflater = inflater;
	}

	/** The drawable shown beside row childPosition of group groupPosition. */
	protected abstract int icone(int groupPosition, int childPosition);

	/**
	 * Styles the group's text on each bind; an override must set its style in every case, so
	 * that a recycled row never keeps the previous one.
	 */
	protected void styleGroupe(CheckedTextView tv, int groupPosition) {
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((ArrayList<String>) childtems.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_child_view, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.textViewChild);
		ImageView imageV = (ImageView) convertView.findViewById(R.id.img1);

		tv.setText((String) getChild(groupPosition, childPosition));
		imageV.setImageResource(icone(groupPosition, childPosition));

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((ArrayList<String>) childtems.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return parentItems.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return parentItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_parent_vie, null);
		}

		CheckedTextView tv = (CheckedTextView) convertView
				.findViewById(R.id.textViewGroupName);
		tv.setText(parentItems.get(groupPosition));
		styleGroupe(tv, groupPosition);
		tv.setChecked(isExpanded);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
