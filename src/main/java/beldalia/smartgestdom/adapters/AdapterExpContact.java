/*
 * Drives an expandable contact list in which each group row shows one string from the parent list
 * and each child row shows one field of that contact. The fields come from a per-group string list
 * at the same index in the children list. The child position fixes what the field means: 0 and 1
 * are name lookups, 2 a map location, 3 a phone number and 4 an email address. A click on a child
 * row starts the matching activity or system intent. setInflater must be called before the list
 * draws, since both view builders inflate through that inflater and the click handlers start
 * activities from the stored activity.
 */
package beldalia.smartgestdom.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.activities.Carte_activity;
import beldalia.smartgestdom.activities.Contact_view_activity;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.modeles.Client;

public class AdapterExpContact extends BaseExpandableListAdapter {

	/**
	 * Group labels. child is overwritten on each getChildView call with the field list of the
	 * group being drawn.
	 */
	private ArrayList<String> parentItems, child;
	/**
	 * One entry per group, each expected to be an ArrayList<String> of that group's fields;
	 * getChildView and getChildrenCount cast it.
	 */
	private ArrayList<Object> childtems;
	private LayoutInflater inflater;
	private Context context;
	private ImageView imageV;
	private ImageView imgBtn;

	private Activity activity;

	private ClientDao contactDao;
	private int lastExpandedGroupPosition;

	/**
	 * Keeps references to the caller's lists rather than copies; the inflater and activity stay
	 * null until setInflater is called.
	 */
	public AdapterExpContact(ArrayList<String> parents,
			ArrayList<Object> childern, Context cont) {
		this.parentItems = parents;
		this.childtems = childern;
		this.context = cont;
	}

	public void setInflater(LayoutInflater inflater, Activity act) {
		this.inflater = inflater;
		this.activity = act;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// Unchecked cast: a group entry that is not a string list fails here with a
		// ClassCastException.
		child = (ArrayList<String>) childtems.get(groupPosition);
		// keep this group's list for the click listener
		final ArrayList<String> groupChildren = child;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.contact_child_view, null);
		}

		TextView tv = (TextView) convertView.findViewById(R.id.textViewChild);
		imageV = (ImageView) convertView.findViewById(R.id.img1);

		tv.setText(child.get(childPosition));

		// The icon follows the field's fixed slot: both name slots share one icon, then come the
		// marker, phone and mail icons.
		switch (childPosition) {
		case 0:
			imageV.setImageResource(R.drawable.name_100px);
			break;
		case 1:
			imageV.setImageResource(R.drawable.name_100px);
			break;
		case 2:
			imageV.setImageResource(R.drawable.marker_32px);
			break;
		case 3:
			imageV.setImageResource(R.drawable.phone_disconnected_25px);
			break;
		case 4:
			imageV.setImageResource(R.drawable.message_25px);
			break;
		}

		// A new listener replaces the old one each time a recycled row is rebound, so the captured
		// childPosition and groupChildren match what the row now shows.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A fresh ClientDao is created and opened on each click; only the name and map
				// branches use it.
				contactDao = new ClientDao(activity);
				contactDao.open();

				// Slot 0 is looked up in the "nom" column and slot 1 in "prenom", each with the
				// shown text, and the found client's id is passed as a string extra under
				// "idContact".
				if (childPosition == 0 || childPosition == 1) {
					int idC = 0;
					if (childPosition == 0) {
						idC = contactDao.getE("nom", groupChildren.get(childPosition))
								.getId();
					} else {
						idC = contactDao.getE("prenom",
								groupChildren.get(childPosition)).getId();
					}

					Intent goViewContact = new Intent(activity,
							Contact_view_activity.class);
					goViewContact.putExtra("idContact", String.valueOf(idC));
					activity.startActivity(goViewContact);
				}

				if (childPosition == 2) {
					EmployeDao employeDao = new EmployeDao(activity);
					employeDao.open();
					// The map opens only when the employee record fetched with id 1 has its GPS
					// maps flag equal to 1; any other value makes this click do nothing.
					int flag_gps_map = employeDao.getE(1).getSGD_CONTACT_gps_maps();
					if (flag_gps_map == 1) {
						// The client is found by the slot-0 name, not by the clicked text, and its
						// coordinates, full name, address and id are passed to the map screen.
						Client contact = contactDao.getE("nom",
								groupChildren.get(0));
						Intent i = new Intent(activity, Carte_activity.class);
						i.putExtra("lat", contact.getGps_lat());
						i.putExtra("long", contact.getGps_long());
						i.putExtra("nomCli", contact.getNom() + " "
								+ contact.getPrenom());
						i.putExtra("adresse", contact.getAdresse());
						i.putExtra("idCli", contact.getId());
						activity.startActivity(i);
					}
				}

				if (childPosition == 3) {
					String uri = "tel:" + groupChildren.get(childPosition);
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call itself.
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(uri));
					activity.startActivity(intent);
				}

				if (childPosition == 4) {

					// The message/rfc822 type asks for apps that handle email; EXTRA_EMAIL takes
					// an array, here holding the single recipient from slot 4, with a fixed
					// subject and an empty body.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("message/rfc822");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { groupChildren.get(childPosition) });
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							"Objet");
					intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
					activity.startActivity(intent);
				}
			}
		});
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count is the size of that group's field list, so a group with fewer than five
		// fields never shows the later slots.
		return ((ArrayList<String>) childtems.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return parentItems.size();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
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
		// The check mark mirrors the group's expanded state and is set again on every bind, so
		// recycled rows stay correct.
		tv.setChecked(isExpanded);

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Children are reported as not selectable, yet clicks still arrive because getChildView
	 * attaches its own listener to each row view.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
