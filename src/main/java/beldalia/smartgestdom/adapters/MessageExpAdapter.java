package beldalia.smartgestdom.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import beldalia.smartgestdom.R;

/**
 * Expandable message list. Group i is labelled parentItems[i] ("Reçu de ..." or "Envoyé à ..."),
 * and its rows are the ArrayList<String> at childtems[i] ("Objet: ..." then "Message: ...").
 * idItemsLus[i] == 0 marks an unread message, whose group text is bold. The adapter only shows
 * the state: Message_activity's expand listener marks a message read in the database, and the
 * bold goes away when the activity rebuilds the adapter.
 */
public class MessageExpAdapter extends TexteExpAdapter {

	private ArrayList<Integer> idItemsLus;

	/**
	 * idItemsLus is held by reference and must stay index-aligned with the groups; the other id
	 * lists are not needed to show the notes.
	 */
	public MessageExpAdapter(ArrayList<String> parents, ArrayList<Object> childern,
			ArrayList<Integer> idItems, ArrayList<Integer> idItemsLus,
			ArrayList<Integer> idGDItems, Context cont) {
		super(parents, childern);
		this.idItemsLus = idItemsLus;
	}

	/** True only for statut 0; a missing or null statut counts as read. */
	private boolean estNonLu(int groupPosition) {
		return groupPosition < idItemsLus.size()
				&& Integer.valueOf(0).equals(idItemsLus.get(groupPosition));
	}

	@Override
	protected int icone(int groupPosition, int childPosition) {
		return R.drawable.message_25px;
	}

	@Override
	protected void styleGroupe(CheckedTextView tv, int groupPosition) {
		tv.setTypeface(null, estNonLu(groupPosition) ? Typeface.BOLD : Typeface.NORMAL);
	}
}
