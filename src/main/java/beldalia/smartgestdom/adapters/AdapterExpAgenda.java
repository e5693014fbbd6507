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
 * Expandable agenda list. Group i is labelled parentItems[i] ("dd-MM-yyyy debut-fin"), and its
 * rows are the ArrayList<String> at childtems[i], in the order nom, prenom, adresse, prestation,
 * id client, observation. The list is empty when the client is unknown, so the group then has no
 * rows.
 */
public class AdapterExpAgenda extends BaseExpandableListAdapter {

	private ArrayList<String> parentItems, child;
	private ArrayList<Object> childtems;
	private LayoutInflater inflater;
	private ImageView imageV;

	private Activity activity;

	/**
	 * Both lists are held by reference and must stay index-aligned. Call setInflater before any
	 * view is built, because inflater starts null.
	 */
	public AdapterExpAgenda(ArrayList<String> parents, ArrayList<Object> childern) {
		this.parentItems = parents;
		this.childtems = childern;
	}

	public void setInflater(LayoutInflater inflater, Activity act) {
		this.inflater = inflater;
		this.activity = act;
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

		child = (ArrayList<String>) childtems.get(groupPosition);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_child_view, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.textViewChild);
		imageV = (ImageView) convertView.findViewById(R.id.img1);

		tv.setText(child.get(childPosition));

		switch (childPosition) {
		case 0: // nom
		case 1: // prenom
			imageV.setImageResource(R.drawable.name_100px);
			break;
		case 2: // adresse
			imageV.setImageResource(R.drawable.marker_32px);
			break;
		case 3: // prestation
			imageV.setImageResource(R.drawable.planning);
			break;
		case 4: // id client
			imageV.setImageResource(R.drawable.contact);
			break;
		default: // observation
			imageV.setImageResource(R.drawable.message_25px);
			break;
		}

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
