package beldalia.smartgestdom.adapters;

import android.content.Context;
import android.graphics.Color;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import beldalia.smartgestdom.R;

/**
 * Expandable history list. Group i is labelled parentItems[i] ("date - type - methode"), and its
 * rows are the ArrayList<String> at childtems[i] ("description / Envoyé|Non envoyé").
 * statusItems[i] == 1 means sent: the group text is green and the row shows the synchronisation
 * icon; any other value means not sent: red text and the disconnected icon.
 */
public class HistoriqueExpAdapter extends TexteExpAdapter {

	private static final int COULEUR_ENVOYE = Color.rgb(0x2E, 0x7D, 0x32);
	private static final int COULEUR_NON_ENVOYE = Color.rgb(0xC6, 0x28, 0x28);

	private ArrayList<Integer> statusItems;

	/** The status list is held by reference and must stay index-aligned with the others. */
	public HistoriqueExpAdapter(ArrayList<String> parents,
			ArrayList<Object> childern, ArrayList<Integer> status, Context cont) {
		super(parents, childern);
		this.statusItems = status;
	}

	/** True only for status 1; a missing or null status counts as not sent. */
	private boolean estEnvoye(int groupPosition) {
		return groupPosition < statusItems.size()
				&& Integer.valueOf(1).equals(statusItems.get(groupPosition));
	}

	@Override
	protected int icone(int groupPosition, int childPosition) {
		return estEnvoye(groupPosition) ? R.drawable.synchronisation : R.drawable.phone_disconnected_25px;
	}

	@Override
	protected void styleGroupe(CheckedTextView tv, int groupPosition) {
		tv.setTextColor(estEnvoye(groupPosition) ? COULEUR_ENVOYE : COULEUR_NON_ENVOYE);
	}
}
