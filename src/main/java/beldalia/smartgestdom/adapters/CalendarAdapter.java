/*
 * Fills a month grid. refreshDays builds the days array, with blank strings for the cells before
 * the first of the month followed by the day numbers, and getView draws one cell per array slot.
 * For each real day, getView builds a year-month-day key and asks AgendaDao how many agenda
 * entries, and how many done entries, fall on that day. It shows a count-specific icon for each
 * count and colours the cell background. The month calendar passed in is shared with the caller
 * and moved to its first day, while selectedDate keeps the original day for highlighting.
 */
package beldalia.smartgestdom.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import beldalia.smartgestdom.R;
import beldalia.smartgestdom.dao.AgendaDao;

public class CalendarAdapter extends BaseAdapter {
	
	/**
	 * Offset used for the Sunday case and when computing the start index; at 0, a month starting
	 * on Sunday gets no blank leading cells.
	 */
	static final int FIRST_DAY_OF_WEEK = 0;
	private Context mContext;
	private Calendar month;
	private Calendar selectedDate;
	private ArrayList<String> items;
	/**
	 * One string per grid cell: empty for leading cells, otherwise the day number without padding,
	 * e.g. "7".
	 */
	public String[] days;
	
	private AgendaDao agendaDao;

	public CalendarAdapter(Context c, Calendar monthCalendar) {
		this.items = new ArrayList<String>(); 
		this.month = monthCalendar;
		// selectedDate is cloned before month is moved to day 1, so it keeps the caller's day;
		// month itself is the caller's object and is changed in place.
		selectedDate = (Calendar) monthCalendar.clone();
		mContext = c;
		this.month.set(Calendar.DAY_OF_MONTH, 1);
		this.refreshDays(month.get(Calendar.MONTH));
	}

	/**
	 * Pads single-character entries with a leading zero inside the given list itself, so "7"
	 * becomes "07", then keeps that same list.
	 */
	public void setItems(ArrayList<String> item) { 
		for (int i = 0; i != item.size(); i++) {
			if (item.get(i).length() == 1) {
				item.set(i, "0" + item.get(i));
			}
		}
		this.items = item;
	}

	public int getCount() {
		return days.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
        // A new AgendaDao is created and opened on every cell bind.
        agendaDao = new AgendaDao(mContext);
        agendaDao.open();
		
		View v = convertView;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.calendar_item, null);

		}

		TextView dayView = (TextView) v.findViewById(R.id.date);
		ImageView icon = (ImageView) v.findViewById(R.id.date_icon);
		ImageView tg_done = (ImageView) v.findViewById(R.id.tgFait);

		// disable empty days from the beginning
		if (days[position].equals("")) {
			dayView.setClickable(false);
			dayView.setFocusable(false);
			v.setBackgroundResource(R.color.blue);
		} else {
			
		      // Calendar.MONTH is zero-based, so one is added; both parts go through add_zero, so
		      // month index 2 and day "7" give a key of the form YYYY-03-07 for both count
		      // queries.
		      int volana = month.get(Calendar.MONTH) + 1;
		      int andro = Integer.parseInt(days[position]);
		      String Daty = month.get(Calendar.YEAR) + "-" + add_zero(volana) + "-" + add_zero(andro);
		      
		      int count_agenda = agendaDao.getCountAgenda(Daty);
		      
		      // Counts 1 to 5 pick a numbered red icon and anything above 5 a shared fallback
		      // icon; the done count maps to blue icons the same way, and its icon is cleared when
		      // nothing is done.
		      if(count_agenda > 0) {
		         switch(count_agenda) {
		            case 0 : 
		               break;
		            case 1 :
		               icon.setImageResource(R.drawable.unred);
		               break;
		            case 2 :
		               icon.setImageResource(R.drawable.deuxred);
		               break;
		            case 3 :
		               icon.setImageResource(R.drawable.troisred);
		               break;
		            case 4 :
		               icon.setImageResource(R.drawable.quatrered);
		               break;
		            case 5 :
		               icon.setImageResource(R.drawable.fiver);
		               break;
		            default :
		               icon.setImageResource(R.drawable.timezone_5px);
		         }

		         int count_agenda_fait = agendaDao.getCountAgendaFait(Daty);

		         if(count_agenda_fait > 0) {
		            switch(count_agenda_fait) {
		               case 0 : 
		                  break;
		               case 1 :
		                  tg_done.setImageResource(R.drawable.unpx);
		                  break;
		               case 2 :
		                  tg_done.setImageResource(R.drawable.deuxblue);
		                  break;
		               case 3 :
		                  tg_done.setImageResource(R.drawable.troisbleu);
		                  break;
		               case 4 :
		                  tg_done.setImageResource(R.drawable.quatrebleu);
		                  break;
		               case 5 :
		                  tg_done.setImageResource(R.drawable.fiveb);
		                  break;
		               default :
		                  tg_done.setImageResource(R.drawable.timezone_5px);
		            }
		         } else tg_done.setImageResource(0);

		         // Days with agenda entries get a green background, and the selected day among
		         // them a different colour, which the check further down then replaces with blue.
		         v.setBackgroundResource(R.color.green);

		         if ((month.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR))
		               && (month.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH))
		               && (days[position].equals("" + selectedDate.get(Calendar.DAY_OF_MONTH)))) {
		            v.setBackgroundResource(R.color.g);         
		         }
		      }
		      else {
		         // Days without entries clear both icons, so a recycled cell does not keep another
		         // day's counts.
		         v.setBackgroundResource(R.color.white);
		         icon.setImageResource(0);
		         tg_done.setImageResource(0);
		      }
		         
		      // Whatever the counts, the selected day ends up blue, because this check runs after
		      // all the background choices above.
		      if ((month.get(Calendar.YEAR) == selectedDate.get(Calendar.YEAR))
		            && (month.get(Calendar.MONTH) == selectedDate.get(Calendar.MONTH))
		            && (days[position].equals("" + selectedDate.get(Calendar.DAY_OF_MONTH)))) {        
		         v.setBackgroundResource(R.color.blue);  
		      }
		}
		
		dayView.setText(days[position]);
		// create date string for comparison
		String date = days[position];
		// Same padding as setItems, though the padded string is only tested for being non-empty.
		if (date.length() == 1) {
			date = "0" + date;
		}
		
		// show icons if date is not empty and items are set
		if (date.length() > 0 && items != null) { 
			// Blank leading cells take the hidden branch, which also covers recycled cells whose
			// icons were set for an earlier day.
			icon.setVisibility(View.VISIBLE);
			tg_done.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.INVISIBLE);
			tg_done.setVisibility(View.INVISIBLE);
		}

		return v;
	}
	
	/**
	 * Pads numbers below 10 to two digits: 3 gives "03", and 12 stays "12".
	 */
	private String add_zero(int volana) {
	      
	      String res ; 
	      if(10 > volana) {
	         res = "0" + String.valueOf(volana);
	      }
	      else {
	         res = String.valueOf(volana);
	      }
	      return res;
	   }
	
	/**
	 * Rebuilds days from the current state of month, which must already be on day 1 for
	 * DAY_OF_WEEK to give the first weekday; items is emptied first.
	 */
	public void refreshDays(int moi) {
		  // clear items
		   items.clear();
		   
		   int lastDay = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		   // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so firstDay - 1 blank cells put
		   // day 1 under its weekday column.
		   int firstDay = month.get(Calendar.DAY_OF_WEEK);
		   
		   // figure size of the array
		   if (firstDay == 1) {
		      days = new String[lastDay + (FIRST_DAY_OF_WEEK * 6)];
		   }
		   else {
		      days = new String[lastDay + firstDay - 1];
		   }
		   // populate empty days before first real day
		   if (firstDay == 1) {
		      for (int i = 0; i < (FIRST_DAY_OF_WEEK * 6); i++) {
		         days[i] = "";
		      }
		   }
		   else {
		      for (int i = 0; i < firstDay - 1; i++) {
		         days[i] = "";
		      }
		   }
		   // 1-based index of the first real day
		   int j = 1;

		   if (firstDay > 1) {
		      j = firstDay + FIRST_DAY_OF_WEEK;
		   } 
		   
		   // populate days
		   int dayNumber = 1;
		   for (int i = j - 1; i < days.length; i++) {
		      days[i] = "" + dayNumber;
		      dayNumber++;
		   }
		   // refresh month
		   month.set(Calendar.MONTH, moi);
	}

}
