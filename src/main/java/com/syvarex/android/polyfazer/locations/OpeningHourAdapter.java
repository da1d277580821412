/*
 * Shows a location's weekly opening hours, one row per weekday numbered 1 = Monday to 7 = Sunday.
 * fromLocationOpeningTimes turns an Hours response into seven items and passes them to the
 * overridden addAll. addAll sorts the items and rotates the list to start at the locale's first
 * day of the week, then refreshes the view. getView and getTodaysText convert between this
 * numbering and Calendar's, and both render text through getOpeningHourText.
 */
package com.syvarex.android.polyfazer.locations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvarex.android.polyfazer.R;
import com.syvarex.android.polyfazer.model.OpeningHour;
import com.syvarex.android.polyfazer.model.OpeningHourSegment;
import com.syvarex.android.polyfazer.model.location.Hours;
import com.syvarex.android.polyfazer.model.location.RegularHours;
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class OpeningHourAdapter extends ItemArrayAdapter<OpeningHour> {

	public OpeningHourAdapter(Context context) {
		super(context);
	}
	
	/**
	 * Sorting and rotating assume weekDay values in 1..7; the list returned by getItems is
	 * rearranged and refilled in place.
	 */
	@Override
	public void addAll(List<? extends OpeningHour> collection) {
		super.addAll(collection);
		
		// sort by week day number
		Collections.sort(getItems(), (openingHour, openingHour2)-> Integer.compare(openingHour.getWeekDay(), openingHour2.getWeekDay()));
		// we need the days 1-6 and 7, in the order depending on the first day of the week (it's our first item)
        List<OpeningHour> newItemsList = new ArrayList<>();
        // Calendar numbers days 1 = Sunday to 7 = Saturday, so this gives 7, 1 to 6. For example,
        // Monday (2) gives 1 and the order is 1..7. Sunday (1) gives 7 and the order is 7, 1..6.
        // Saturday (7) gives 6 and the order is 6, 7, 1..5.
        int firstDayOfTheWeek = (Calendar.getInstance().getFirstDayOfWeek() + 5) % 7 + 1;
        // first the days from the first day of the week on
        for (OpeningHour openingHour : getItems()) {
            // Days on or after the first day come first, in sorted order, then the rest. Together
            // the two passes keep every item exactly once, duplicates included.
            if (openingHour.getWeekDay() >= firstDayOfTheWeek) {
                newItemsList.add(openingHour);
            }
        }
        for (OpeningHour openingHour : getItems()) {
            if (openingHour.getWeekDay() < firstDayOfTheWeek) {
                newItemsList.add(openingHour);
            }
        }
        // Refills the same list object that getItems returns, then tells the view to redraw.
        getItems().clear();
        getItems().addAll(newItemsList);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.opening_hours_item, parent, false);
		}
		
		OpeningHour item = getClassItem(position);

		TextView dayOfWeekText = (TextView) row.findViewById(R.id.week_day);
		// weekDay % 7 + 1 converts back to Calendar numbering for getWeekdays, whose array runs 1
		// = Sunday to 7 = Saturday. For example, 7 (Sunday) gives 1 and 1 (Monday) gives 2.
		dayOfWeekText.setText(DateFormatSymbols.getInstance().getWeekdays()[(item.getWeekDay() % 7 + 1)]);
		
		TextView openingTimes = (TextView) row.findViewById(R.id.opening_hours_text);
		openingTimes.setText(getOpeningHourText(item));
		// Even rows are tinted and odd rows are reset to 0, because a recycled row may still carry
		// the tint.
		if ((position % 2) == 0) {
			row.setBackgroundResource(R.color.alternate_list_row_bg);
		} else {
			row.setBackgroundResource(0);
		}
		return row;
	}

	private String getOpeningHourText(OpeningHour item) {
		// Closed is checked before nonstop, so an item with both flags reads as closed.
		if (item.isClosed()) {
			return getContext().getString(R.string.station_status_closed);
		} else if (item.isNonstop()) {
			return getContext().getString(R.string.station_status_open);
		} else {
			StringBuilder result = new StringBuilder();
			// For example, segments 08:00-12:00 and 14:00-18:00 build "08:00 - 12:00, 14:00 -
			// 18:00, " before the trim below.
			for (OpeningHourSegment segment : item.getSegments()) {
				result.append(segment.getFromTime()).append(" - ").append(segment.getToTime()).append(", ");
			}
			// An open day with no segments yields an empty result. Deleting from length-2 to
			// length-1 removes only the comma after the last segment.
			if (result.length() > 0) {
				result.delete(result.length() - 2, result.length() - 1);
			}

			return result.toString();
		}
	}

	public String getTodaysText() {
		// With no items, for example before fromLocationOpeningTimes has run, today counts as
		// open.
		if (getItems().isEmpty()) {
			return getContext().getString(R.string.station_status_open);
		}
		Calendar today = Calendar.getInstance();
		// Converts Calendar's 1 = Sunday numbering to this adapter's: Sunday 1 becomes 0 and then
		// 7, and Monday 2 becomes 1.
		int todayNumber = today.get(Calendar.DAY_OF_WEEK) - 1;
		if (todayNumber == 0) {
			todayNumber = 7;
		}
		for (OpeningHour item : getItems()) {
			if (item.getWeekDay() == todayNumber) {
				return getOpeningHourText(item);
			}
		}
		// When no item matches today, today reads as closed.
		return getContext().getString(R.string.station_status_closed);
	}

	/**
	 * Create a new opening times list populated from the locations service response.
	 * @param openingTimesRsp response from the locations service
	 */
	public void fromLocationOpeningTimes(Hours openingTimesRsp) {
		// Every day starts as nonstop, so a day missing from the regular hours shows as open.
		List<OpeningHour> newItems = new ArrayList<>();
		// first create open 7 days items
		for (int i=1; i<=7; i++) {
			OpeningHour defaultOpeningHour = new OpeningHour();
			defaultOpeningHour.setWeekDay(i);
			defaultOpeningHour.setNonstop(true);
			newItems.add(defaultOpeningHour);
		}
		if (openingTimesRsp.isTwentyfourseven()) {
			for (OpeningHour item : newItems) {
				item.setNonstop(true);
			}
		} else {
			for (RegularHours regularHour : openingTimesRsp.getRegularHours()) {
				// Weekdays outside 1..7 are skipped; weekDay - 1 maps 1..7 onto indexes 0..6 of
				// the defaults.
				if (regularHour.getWeekDay() > 0 && regularHour.getWeekDay() <= 7) {
					OpeningHour item = newItems.get(regularHour.getWeekDay() - 1);
					if (regularHour.isNonStop()) {
						item.setNonstop(true);
						item.setClosed(false);
					} else {
						if (regularHour.isClosed()) {
							item.setClosed(true);
							item.setNonstop(false);
						} else {
							item.setNonstop(false);
							item.setClosed(false);
							// Several entries for the same open day each add a segment, so a day
							// split into morning and afternoon shows both ranges.
							item.addSegment(regularHour.getPeriodBegin(), regularHour.getPeriodEnd());
						}
					}
				}
			}
		}
		// Clears the old items, then goes through the overridden addAll, which sorts, rotates and
		// notifies.
		clearItems();
		addAll(new ArrayList<>(newItems));
	}
}
