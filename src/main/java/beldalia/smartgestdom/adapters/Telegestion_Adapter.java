/*
 * Lists telegestion records, each row showing the client's name, the arrival and departure as date
 * plus time, and the forecast text. A record's client is found in two steps: its agenda id gives
 * an agenda entry, whose getId_Usg value is the client id passed to ClientDao. The constructor
 * resolves this for every record up front into clients, indexed like the records, and the contact
 * button reads from that list. getView resolves the client again for each row to display the name.
 * setInflater must be called before any row is drawn.
 */
package beldalia.smartgestdom.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.activities.Contact_view_activity;
import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.modeles.Client;
import beldalia.smartgestdom.modeles.Telegestion;

public class Telegestion_Adapter extends ArrayAdapter<Telegestion> {

	private Activity activity;
	private LayoutInflater inflater;
	private Client client;
	private ArrayList<Client> clients;
	private final Context context;

	public Telegestion_Adapter(Context context, ArrayList<Telegestion> tg) {
		super(context, 0, tg);
		this.context = context;
		// Built from the same list handed to the superclass, so clients.get(position) lines up
		// with getItem(position) as constructed.
		clients = getClis(tg);
	}

	public void setInflater(LayoutInflater inflater, Activity act) {
		this.inflater = inflater;
		this.activity = act;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Telegestion tg = getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tg_item, null);
		}

		TextView tvNomCli = (TextView) convertView.findViewById(R.id.nomCli);
		TextView tvArriver = (TextView) convertView.findViewById(R.id.arrive);
		TextView tvPrev = (TextView) convertView.findViewById(R.id.prevision);
		TextView tvDepart = (TextView) convertView.findViewById(R.id.depart);

		final ImageButton btn_contact = (ImageButton) convertView.findViewById(R.id.btn_view_contact);

		// The displayed name comes from this fresh lookup, while the button below reads the client
		// stored at the same position.
		client = getCli(tg);
		
		Log.d("CLIENT", client.toString());
		
		tvNomCli.setText(client.getNom() + " " + client.getPrenom());
		tvArriver.setText(tg.getDate() + " " + tg.getHeureArrive());
		tvDepart.setText(tg.getDate() + " " + tg.getHeureDepart());
		tvPrev.setText(tg.getPrevision());

		btn_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Client cli = clients.get(position);
				Intent goViewContact = new Intent(context, Contact_view_activity.class);
				// The client id is passed as a string extra under "idContact", the same key the
				// expandable contact list uses.
				goViewContact.putExtra("idContact", String.valueOf(cli.getId()));
                activity.startActivity(goViewContact);
			}
		});
		return convertView;
	}

	/**
	 * Opens both DAOs, then returns null for a null record; otherwise it looks up the agenda
	 * entry, then the client, and appends that client to clients before returning it.
	 */
	private Client getCli(Telegestion tg) {
		AgendaDao agendaDao = new AgendaDao(context);
		agendaDao.open();

		ClientDao clientDao = new ClientDao(context);
		clientDao.open();

		if (tg == null) {
			return null;
		} else {
			int id_cli = agendaDao.getE(tg.getId_agenda()).getId_Usg();
			Client client = clientDao.getE(id_cli);
			clients.add(client);
			return client;
		}
	}

	/**
	 * Does one agenda lookup and one client lookup per record, in list order; an empty list gives
	 * an empty result.
	 */
	private ArrayList<Client> getClis(ArrayList<Telegestion> tgs) {
		AgendaDao agendaDao = new AgendaDao(context);
		agendaDao.open();

		ClientDao clientDao = new ClientDao(context);
		clientDao.open();

		int id_cli = 0;
		Client client = null;
		ArrayList<Client> clis = new ArrayList<Client>();
			
		for (Telegestion tg : tgs) {
			id_cli = agendaDao.getE(tg.getId_agenda()).getId_Usg();
			client =  clientDao.getE(id_cli);
			clis.add(client);
		}

		return clis;
	}
}
