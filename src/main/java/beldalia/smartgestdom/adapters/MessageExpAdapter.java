package beldalia.smartgestdom.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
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
 * Expandable message list. Group i is labelled parentItems[i] ("Reçu de ..." or "Envoyé à ..."),
 * and its rows are the ArrayList<String> at childtems[i] ("Objet: ..." then "Message: ...").
 * idItemsLus[i] == 0 marks an unread message, whose group text is bold. The adapter only shows
 * the state: Message_activity's expand listener marks a message read in the database, and the
 * bold goes away when the activity rebuilds the adapter.
 */
public class MessageExpAdapter extends BaseExpandableListAdapter {

	private ArrayList<String> parentItems, child;
	private ArrayList<Object> childtems;
	private ArrayList<Integer> idItems, idItemsLus, idGDItems;
	private LayoutInflater inflater;
	private Context context;
	private ImageView imageV;

	private Activity activity;

	/**
	 * All lists are held by reference and must stay index-aligned. Call setInflater before any
	 * view is built, because inflater starts null.
	 */
	public MessageExpAdapter(ArrayList<String> parents, ArrayList<Object> childern,
			ArrayList<Integer> idItems, ArrayList<Integer> idItemsLus,
			ArrayList<Integer> idGDItems, Context cont) {
		this.parentItems = parents;
		this.childtems = childern;
		this.idItems = idItems;
		this.idItemsLus = idItemsLus;
		this.idGDItems = idGDItems;
		this.context = cont;
	}

	public void setInflater(LayoutInflater inflater, Activity act) {
		this.inflater = inflater;
		this.activity = act;
	}

	/** True only for statut 0; a missing or null statut counts as read. */
	private boolean estNonLu(int groupPosition) {
		return groupPosition < idItemsLus.size()
				&& Integer.valueOf(0).equals(idItemsLus.get(groupPosition));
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
		imageV.setImageResource(R.drawable.message_25px);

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
		// Both branches always set the style, so a recycled row never keeps the previous one.
		tv.setTypeface(null, estNonLu(groupPosition) ? Typeface.BOLD : Typeface.NORMAL);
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
