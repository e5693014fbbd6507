package beldalia.smartgestdom.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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
 * Expandable history list. Group i is labelled parentItems[i] ("date - type - methode"), and its
 * rows are the ArrayList<String> at childtems[i] ("description / Envoyé|Non envoyé").
 * statusItems[i] == 1 means sent: the group text is green and the row shows the synchronisation
 * icon; any other value means not sent: red text and the disconnected icon.
 */
public class HistoriqueExpAdapter extends BaseExpandableListAdapter {

	private static final int COULEUR_ENVOYE = Color.rgb(0x2E, 0x7D, 0x32);
	private static final int COULEUR_NON_ENVOYE = Color.rgb(0xC6, 0x28, 0x28);

	private ArrayList<String> parentItems, child;
	private ArrayList<Object> childtems;
	private ArrayList<Integer> statusItems;
	private LayoutInflater inflater;
	private Context context;
	private ImageView imageV;

	private Activity activity;

	/**
	 * The three lists are held by reference and must stay index-aligned. Call setInflater before
	 * any view is built, because inflater starts null.
	 */
	public HistoriqueExpAdapter(ArrayList<String> parents,
			ArrayList<Object> childern, ArrayList<Integer> status, Context cont) {
		this.parentItems = parents;
		this.childtems = childern;
		this.statusItems = status;
		this.context = cont;
	}

	public void setInflater(LayoutInflater inflater, Activity act) {
		this.inflater = inflater;
		this.activity = act;
	}

	/** True only for status 1; a missing or null status counts as not sent. */
	private boolean estEnvoye(int groupPosition) {
		return groupPosition < statusItems.size()
				&& Integer.valueOf(1).equals(statusItems.get(groupPosition));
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

		if (estEnvoye(groupPosition)) {
			imageV.setImageResource(R.drawable.synchronisation);
		} else {
			imageV.setImageResource(R.drawable.phone_disconnected_25px);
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
		// Both branches always set the colour, so a recycled row never keeps the previous one.
		tv.setTextColor(estEnvoye(groupPosition) ? COULEUR_ENVOYE : COULEUR_NON_ENVOYE);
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
