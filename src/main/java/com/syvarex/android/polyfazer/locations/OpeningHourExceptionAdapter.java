/*
 * Lists dated exceptions to the weekly hours. Each row shows the date in the device's date format,
 * then either closed, open, or an H:mm time range. addAll(Hours) converts exceptional openings and
 * closings through toException and adds them sorted by date. getTodaysText picks the first item
 * dated today.
 */
package com.syvarex.android.polyfazer.locations;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvarex.android.polyfazer.R;
import com.syvarex.android.polyfazer.model.OpeningHourException;
import com.syvarex.android.polyfazer.model.location.ExceptionalPeriod;
import com.syvarex.android.polyfazer.model.location.Hours;
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OpeningHourExceptionAdapter extends ItemArrayAdapter<OpeningHourException> {

	public OpeningHourExceptionAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.opening_hours_item, parent, false);
		}
		
		OpeningHourException item = getClassItem(position);

		TextView dayOfWeekText = (TextView) row.findViewById(R.id.week_day);
		// Formats with the default locale's date style, so the row text follows the device
		// settings.
		dayOfWeekText.setText(SimpleDateFormat.getDateInstance().format(item.getExceptionDate()));
		
		TextView openingTimes = (TextView) row.findViewById(R.id.opening_hours_text);
		openingTimes.setText(getExceptionText(item));
		if ((position % 2) == 0) {
			row.setBackgroundResource(R.color.alternate_list_row_bg);
		} else {
			row.setBackgroundResource(0);
		}
		return row;
	}

	private String getExceptionText(OpeningHourException item) {
		// Closed is checked first, so a closing shows as closed whatever times it holds.
		if (item.getClosed()) {
			return getContext().getString(R.string.station_status_closed);
		} else if (item.getNonstop()) {
            return getContext().getString(R.string.station_status_open);
		} else {
            // H:mm prints the hour without a leading zero, for example 8:00 - 17:30.
            SimpleDateFormat fmt = new SimpleDateFormat("H:mm");
            return fmt.format(item.getFromDate()) + " - " + fmt.format(item.getToDate());
		}
	}

	public String getTodaysText() {
		// Compares each date with today in the device time zone and returns null when no exception
		// falls on today, so callers must handle null.
		for (OpeningHourException item : getItems()) {
			if (DateUtils.isToday(item.getExceptionDate().getTime())) {
				return getExceptionText(item);
			}
		}
		return null;
	}

	/**
	 * One row per exceptional opening and closing, in date order. The period bounds are local
	 * date-times such as "2026-12-24T08:00:00"; a closing closes its whole day.
	 */
	public void addAll(Hours openingHours) {
		// Openings are added before closings; Collections.sort is stable, so on equal dates an
		// opening stays ahead of a closing.
		List<OpeningHourException> exceptions = new ArrayList<>();
		for (ExceptionalPeriod period : openingHours.getExceptionalOpenings()) {
			exceptions.add(toException(period, false));
		}
		for (ExceptionalPeriod period : openingHours.getExceptionalClosings()) {
			exceptions.add(toException(period, true));
		}
		Collections.sort(exceptions, (first, second) -> first.getExceptionDate().compareTo(second.getExceptionDate()));
		// The argument is a List, so this resolves to the inherited list overload rather than
		// recursing.
		addAll(exceptions);
	}

	private OpeningHourException toException(ExceptionalPeriod period, boolean closed) {
		// Locale.US makes parsing independent of the device locale; the text is read in the
		// device's default time zone.
		SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		// kk counts hours 1 to 24, so a midnight bound formats as 24:00:00, while 08:00 formats as
		// 08:00:00.
		SimpleDateFormat time = new SimpleDateFormat("kk:mm:ss", Locale.US);
		try {
			Date begin = dateTime.parse(period.getPeriod_begin());
			Date end = dateTime.parse(period.getPeriod_end());
			return new OpeningHourException(time.format(begin), time.format(end), closed, false, begin);
		} catch (ParseException e) {
			// One unparsable bound aborts the whole addAll(Hours) before any item is added.
			throw new IllegalArgumentException("Bad exceptional period " + period.getPeriod_begin(), e);
		}
	}
}
