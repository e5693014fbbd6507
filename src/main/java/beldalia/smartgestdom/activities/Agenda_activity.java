/*
 * Shows a month calendar grid above an expandable list of agenda entries for one day, with client
 * details read through DAOs. onCreate and onResume both call init, which binds views and rebuilds
 * the calendar, and then agenda_now, which loads today's entries. Tapping a grid cell loads that
 * day, and the now button returns to today. For each load, setGroupParents fills parentItems with
 * one header per entry and switches between the list and the footer, setChildData fills childItems
 * in the same order, and a new AdapterExpAgenda is built over both lists. Dates are passed as a
 * year, a zero-padded month and a zero-padded day, joined with "-".
 */
package beldalia.smartgestdom.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.adapters.AdapterExpAgenda;
import beldalia.smartgestdom.adapters.CalendarAdapter;
import beldalia.smartgestdom.dao.AgendaDao;
import beldalia.smartgestdom.dao.ClientDao;
import beldalia.smartgestdom.dao.EmployeDao;
import beldalia.smartgestdom.modeles.Agenda;
import beldalia.smartgestdom.modeles.Client;

public class Agenda_activity extends Activity {

	TextView maj;

	/**
	 * Calendar cursor for the grid: previous and next change it in place, and init_calendar resets
	 * it to the current time.
	 */
	public Calendar month;
	public CalendarAdapter adapter;
	public Handler handler;
	/**
	 * Day strings handed to the calendar adapter by calendarUpdater.
	 */
	public ArrayList<String> items;
	ExpandableListAdapter expandableListAdapter;
	ExpandableListView expandableListView;
	AgendaDao agendaDao;
	EmployeDao employeDao;
	ClientDao contactDao;
	private LinearLayout calendrier;
	private RelativeLayout ll_footer;
	private RelativeLayout bf;
	private Button btnNow;
	private ImageButton btnConf, btnHome;

	/**
	 * Group headers; index i here belongs with childItems index i. Both lists are created once in
	 * onCreate, then cleared and refilled on every refresh.
	 */
	private ArrayList<String> parentItems;

	private LinearLayout ll_exp;
	private ArrayList<Object> childItems;

	/**
	 * Rebuilds the calendar on the current month and reloads today's entries.
	 */
	public OnClickListener btnNowListener = new OnClickListener() {
		public void onClick(View v) {
			agendaDao = new AgendaDao(getApplicationContext());
			agendaDao.open();
			init_calendar();
			agenda_now();
		}
	};

	private OnClickListener configListener = new OnClickListener() {

		public void onClick(View arg0) {

			Intent conf = new Intent(getBaseContext(), MyActivity.class);
			startActivity(conf);
		}
	};

	/**
	 * Closes this activity, returning to the previous screen on the back stack.
	 */
	private OnClickListener btnHCL = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}

	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar);
		// The lists must exist before agenda_now, because its refresh clears and refills them.
		childItems = new ArrayList<Object>();
		parentItems = new ArrayList<String>();
		init();
		agenda_now();
	}

	private void init_footer() {

		employeDao = new EmployeDao(getApplicationContext());
		employeDao.open();
		maj = (TextView) findViewById(R.id.maj);
		// Shows the value from employee 1 only when the employee list is non-empty; otherwise the
		// layout's own text stays.
		if(employeDao.liste().getCount() > 0)
		maj.setText(employeDao.getE(1).getMaj());
	}

	/**
	 * ll_exp and ll_footer must be bound before any refresh, since showll_ardep changes their
	 * visibility.
	 */
	private void init() {

		maj = (TextView) findViewById(R.id.maj);
		btnNow = (Button) findViewById(R.id.now);
		btnNow.setOnClickListener(btnNowListener);
		btnHome = (ImageButton) findViewById(R.id.buttonhome);
		btnHome.setOnClickListener(btnHCL);
		ll_exp = (LinearLayout) findViewById(R.id.ll_exp);
		ll_footer = (RelativeLayout) findViewById(R.id.rl_footer);
		bf = (RelativeLayout) findViewById(R.id.footer);
		init_footer();
		init_calendar();
	}

	/**
	 * Each call creates a new Calendar and a new adapter, so the grid always returns to the
	 * current month.
	 */
	private void init_calendar() {
		Date now = new Date();

		month = Calendar.getInstance();
		month.setTime(now);

		items = new ArrayList<String>();
		adapter = new CalendarAdapter(this, month);
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		handler = new Handler();
		// Queues calendarUpdater on this thread's message queue, so it runs after the grid has its
		// adapter.
		handler.post(calendarUpdater);

		TextView title = (TextView) findViewById(R.id.title);
		calendrier = (LinearLayout) findViewById(R.id.calendrier);
		title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));

		title.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				calendrier.setVisibility(View.VISIBLE);
			}
		});

		TextView previous = (TextView) findViewById(R.id.previous);
		previous.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// At the first month this wraps back a year: January of year Y becomes December of
				// Y-1, with the day set to 1.
				if (month.get(Calendar.MONTH) == month
						.getActualMinimum(Calendar.MONTH)) {
					month.set((month.get(Calendar.YEAR) - 1),
							month.getActualMaximum(Calendar.MONTH), 1);
				} else {
					month.set(Calendar.MONTH, month.get(Calendar.MONTH) - 1);
				}
				refreshCalendar(month.get(Calendar.MONTH));
				// Hides the entry list and shows the footer, since the list no longer matches the
				// month on screen.
				showll_ardep(false);
			}
		});

		TextView next = (TextView) findViewById(R.id.next);
		next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// At the last month this wraps forward a year: December of Y becomes January of
				// Y+1, with the day set to 1.
				if (month.get(Calendar.MONTH) == month
						.getActualMaximum(Calendar.MONTH)) {
					month.set((month.get(Calendar.YEAR) + 1),
							month.getActualMinimum(Calendar.MONTH), 1);
				} else {
					month.set(Calendar.MONTH, month.get(Calendar.MONTH) + 1);
				}
				refreshCalendar(month.get(Calendar.MONTH));
				showll_ardep(false);
			}
		});

	
		gridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				TextView date = (TextView) v.findViewById(R.id.date);
				// Cells whose date text is empty are ignored. For example, month index 2 and cell
				// "5" load refreshList(year, "03", "05").
				if (date instanceof TextView && !date.getText().equals("")) {

					refreshList(String.valueOf(month.get(Calendar.YEAR)),
							convert(String.valueOf(month
									.get(Calendar.MONTH) + 1)), convert(date
									.getText().toString()));
					// Hides the calendar once a day is chosen; tapping the title shows it again.
					calendrier.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Also runs right after onCreate, so on first start the views are bound and today's list is
	 * loaded by both methods.
	 */
	protected void onResume() {
		super.onResume();
		init();
		agenda_now();
	}

	private void agenda_now() {
		Calendar c = Calendar.getInstance();

		String annee = String.valueOf(c.get(Calendar.YEAR));
		// Calendar months are zero-based, so 1 is added before padding: index 0 gives "01".
		String mois = convert(String.valueOf(c
				.get(Calendar.MONTH) + 1));
		String jour = convert(String.valueOf(c
				.get(Calendar.DATE)));
		refreshList(annee, mois, jour);

	}

	/**
	 * Loads at most one entry, matched on both the date and the time h.
	 */
	public void refreshList(String an, String mois, String jour, String h) {

		agendaDao = new AgendaDao(Agenda_activity.this);
		agendaDao.open();
		expandableListView = (ExpandableListView) findViewById(R.id.expandableLV);
		expandableListView.setDividerHeight(2);
		expandableListView.setGroupIndicator(null);
		expandableListView.setClickable(true);

		expandableListView
				.setOnGroupExpandListener(new OnGroupExpandListener() {
					// Starts at -1 so that the first expansion has no earlier group to compare
					// against; later expansions collapse the group opened before, which keeps at
					// most one group open.
					int previousItem = -1;

					public void onGroupExpand(int groupPosition) {
						// Collapse the expanded group, if not same as current
						// group.
						if (groupPosition != previousItem)
							expandableListView.collapseGroup(previousItem);
						previousItem = groupPosition;
					}

				});

		// Both lists are filled before the adapter is built; each setter opens its own DAO.
		setGroupParents(an, mois, jour, h);
		setChildData(an, mois, jour, h);

		AdapterExpAgenda adapter = new AdapterExpAgenda(parentItems, childItems);
		adapter.setInflater(
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE),
				Agenda_activity.this);

		expandableListView.setAdapter(adapter);

		agendaDao.close();
	}

	/**
	 * Loads every entry for the given day.
	 */
	public void refreshList(String an, String mois, String jour) {
		agendaDao = new AgendaDao(Agenda_activity.this);
		agendaDao.open();
		expandableListView = (ExpandableListView) findViewById(R.id.expandableLV);
		expandableListView.setDividerHeight(2);
		expandableListView.setGroupIndicator(null);
		expandableListView.setClickable(true);

		expandableListView
				.setOnGroupExpandListener(new OnGroupExpandListener() {
					int previousItem = -1;

					public void onGroupExpand(int groupPosition) {
						// Collapse the expanded group, if not same as current
						// group.
						if (groupPosition != previousItem)
							expandableListView.collapseGroup(previousItem);
						previousItem = groupPosition;
					}

				});

		setGroupParents(an, mois, jour);
		setChildData(an, mois, jour);

		AdapterExpAgenda adapter = new AdapterExpAgenda(parentItems, childItems);
		adapter.setInflater(
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE),
				Agenda_activity.this);

		expandableListView.setAdapter(adapter);

		agendaDao.close();
	}

	/**
	 * refreshDays takes the zero-based month index, and calendarUpdater is posted again to
	 * recompute the marked days.
	 */
	public void refreshCalendar(int mois) {
		TextView title = (TextView) findViewById(R.id.title);

		adapter.refreshDays(mois);

		adapter.notifyDataSetChanged();
		handler.post(calendarUpdater);

		title.setText(android.text.format.DateFormat.format("MMMM yyyy", month));
	}

	public Runnable calendarUpdater = new Runnable() {

		// Runs on the handler's thread.
		public void run() {
			items.clear();

			// Marks a random selection of days
			for (int i = 0; i < 31; i++) {
				Random r = new Random();

				// nextInt(10) returns 0 to 9 and only 7, 8 and 9 pass, so each index from 0 to 30
				// is added with a chance of 3 in 10.
				if (r.nextInt(10) > 6)

					items.add(Integer.toString(i));
			}

			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onNewIntent(Intent intent) {
		// Requires a "date" extra with three numeric parts separated by '-'; they go to month.set
		// as year, month and day.
		String[] dateArr = intent.getStringExtra("date").split("-");
		month.set(Integer.parseInt(dateArr[0]), Integer.parseInt(dateArr[1]),
				Integer.parseInt(dateArr[2]));
	}

	public void setGroupParents(String an, String mois, String jour, String heur) {

		agendaDao = new AgendaDao(Agenda_activity.this);
		agendaDao.open();
		// The date key has the form YYYY-MM-DD, built from the padded parts.
		Agenda agenda = agendaDao.getAgendaByDateTimes(an + "-" + mois + "-"
				+ jour, heur);
		parentItems.clear();

		if (agenda != null) {
			// The stored date is read as YYYY-MM-DD: the substrings at 0-4, 5-7 and 8-10 give
			// year, month and day, and the month is lowered by one for Calendar.
			String daty = agenda.getDate();
			String taona=daty.substring(0,4);
			String volana=daty.substring(5,7);
			String andro=daty.substring(8, 10);
			
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, Integer.parseInt(taona));
			c.set(Calendar.MONTH, Integer.parseInt(volana)-1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(andro));
			
			// The header is the date reformatted as dd-MM-yyyy, followed by start time "-" end
			// time.
			parentItems.add(android.text.format.DateFormat.format("dd-MM-yyyy",
					c)
					+ " "
					+ agenda.getTime_deb()
					+ "-"
					+ agenda.getTime_fin());

			// true shows the list and hides the footer; the else branch does the reverse and shows
			// a toast.
			showll_ardep(true);
		} else {
			showll_ardep(false);
			Toast.makeText(getApplicationContext(), "Aucune tache pour le moment",
					Toast.LENGTH_SHORT).show();

		}

		agendaDao.close();
	}

	public void setGroupParents(String an, String mois, String jour) {

		agendaDao = new AgendaDao(Agenda_activity.this);
		agendaDao.open();
		List<Agenda> lists = agendaDao.getListAgenda(an + "-" + mois + "-"
				+ jour);

		// i counts the entries, so i > 0 means the day has at least one.
		int i = 0;

		String[] NomC = new String[lists.size()];
		parentItems.clear();
		for (Agenda agenda : lists) {
			String daty = agenda.getDate();
			String taona=daty.substring(0,4);
			String volana=daty.substring(5,7);
			String andro=daty.substring(8, 10);
			
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, Integer.parseInt(taona));
			c.set(Calendar.MONTH, Integer.parseInt(volana)-1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(andro));
			
			
			NomC[i] = android.text.format.DateFormat.format("dd-MM-yyyy", c)+ " "
					+ agenda.getTime_deb() + "-" + agenda.getTime_fin();

			parentItems.add(NomC[i]);

			i++;
		}

		if (i > 0) {

			showll_ardep(true);

		} else {
			showll_ardep(false);
			Toast.makeText(getApplicationContext(), "Aucune tâche pour le moment",
					Toast.LENGTH_SHORT).show();
		}

		agendaDao.close();
	}

	/**
	 * Builds one child of six strings in a fixed order: last name, first name, address, service,
	 * client id, observation.
	 */
	public void setChildData(String an, String mois, String jour, String heur) {
		contactDao = new ClientDao(Agenda_activity.this);
		contactDao.open();
		agendaDao = new AgendaDao(Agenda_activity.this);
		agendaDao.open();
		Agenda agenda = agendaDao.getAgendaByDateTimes(an + "-" + mois + "-"
				+ jour, heur);
		childItems.clear();
		if (agenda != null) {
			ArrayList<String> child = new ArrayList<String>();

			Client contact = contactDao.getE(agenda.getId_Usg());

			child.add(contact.getNom());
			child.add(contact.getPrenom());
			child.add(contact.getAdresse());
			child.add(agenda.getPrestation());

			child.add(String.valueOf(contact.getId()));
			child.add(agenda.getObservation());
			childItems.add(child);
		}

	}

	/**
	 * Adds one child per entry even when the client lookup returns null, with an empty list in
	 * that case, so childItems stays index-aligned with parentItems.
	 */
	public void setChildData(String an, String mois, String jour) {
		contactDao = new ClientDao(Agenda_activity.this);
		contactDao.open();
		agendaDao = new AgendaDao(Agenda_activity.this);
		agendaDao.open();
		List<Agenda> lists = agendaDao.getListAgenda(an + "-" + mois + "-"
				+ jour);
		childItems.clear();
		ArrayList<String> child;

		for (Agenda agenda : lists) {
			child = new ArrayList<String>();
			if (contactDao.getE(agenda.getId_Usg()) != null) {
				Client contact = contactDao.getE(agenda.getId_Usg());

				child.add(contact.getNom());
				child.add(contact.getPrenom());
				child.add(contact.getAdresse());
				child.add(agenda.getPrestation());

				child.add(String.valueOf(contact.getId()));
				child.add(agenda.getObservation());

			}
			childItems.add(child);

		}

	}

	/**
	 * Left-pads a single character with "0": "7" becomes "07", "12" stays "12", and an empty
	 * string is returned unchanged.
	 */
	private String convert(String h) {

		String hs = String.valueOf(h);

		if (hs.length() == 1)

			return "0" + hs;

		else

			return hs;

	}

	private void showll_ardep(final boolean show) {

		// From HONEYCOMB_MR2 on, the views fade over the system short animation time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Visibility is set at once and set again when the fade ends, so the final state holds
			// after the alpha animation finishes.
			ll_footer.setVisibility(show ? View.GONE : View.VISIBLE);
			ll_footer.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							ll_footer.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});

			ll_exp.setVisibility(show ? View.VISIBLE : View.GONE);
			ll_exp.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							ll_exp.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			ll_exp.setVisibility(show ? View.VISIBLE : View.GONE);
			ll_footer.setVisibility(show ? View.GONE : View.VISIBLE);
		}

	}

}
