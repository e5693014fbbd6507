package beldalia.smartgestdom.adapters;

import java.util.ArrayList;

import beldalia.smartgestdom.R;

/**
 * Expandable agenda list. Group i is labelled parentItems[i] ("dd-MM-yyyy debut-fin"), and its
 * rows are the ArrayList<String> at childtems[i], in the order nom, prenom, adresse, prestation,
 * id client, observation. The list is empty when the client is unknown, so the group then has no
 * rows.
 */
public class AdapterExpAgenda extends TexteExpAdapter {

	public AdapterExpAgenda(ArrayList<String> parents, ArrayList<Object> childern) {
		super(parents, childern);
	}

	@Override
	protected int icone(int groupPosition, int childPosition) {
		switch (childPosition) {
		case 0: // nom
		case 1: // prenom
			return R.drawable.name_100px;
		case 2: // adresse
			return R.drawable.marker_32px;
		case 3: // prestation
			return R.drawable.planning;
		case 4: // id client
			return R.drawable.contact;
		default: // observation
			return R.drawable.message_25px;
		}
	}
}
