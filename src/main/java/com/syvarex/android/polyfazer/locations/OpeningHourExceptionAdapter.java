package com.syvarex.android.polyfazer.locations;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvarex.android.polyfazer.R;
import com.syvarex.android.polyfazer.model.OpeningHourException;
import com.syvarex.android.polyfazer.model.location.Hours;
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter;

import java.text.SimpleDateFormat;

/**
 * Lists dated exceptions to the regular hours. It reuses the opening hours row layout, with the
 * date shown in the default locale format.
 */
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
		dayOfWeekText.setText(SimpleDateFormat.getDateInstance().format(item.getExceptionDate()));
		
		TextView openingTimes = (TextView) row.findViewById(R.id.opening_hours_text);
		openingTimes.setText(getExceptionText(item));
		if ((position % 2) == 0) {
			row.setBackgroundResource(R.color.alternate_list_row_bg);
		}
		return row;
	}

	private String getExceptionText(OpeningHourException item) {
		// Closed takes precedence over nonstop.
		if (item.getClosed()) {
			return getContext().getString(R.string.station_status_closed);
		} else if (item.getNonstop()) {
            return getContext().getString(R.string.station_status_open);
		} else {
            // 24-hour time with no leading zero on the hour, e.g. "9:05 - 17:30". A new formatter
            // is made on each call.
            SimpleDateFormat fmt = new SimpleDateFormat("H:mm");
            return fmt.format(item.getFromTime()) + " - " + fmt.format(item.getToTime());
		}
	}

	/**
	 * Returns the first exception whose date is today in the device time zone. Returns null when
	 * there is none.
	 */
	public String getTodaysText() {
		for (OpeningHourException item : getItems()) {
			if (DateUtils.isToday(item.getExceptionDate().getTime())) {
				return getExceptionText(item);
			}
		}
		return null;
	}

	public void addAll(Hours openingHours) {
	}
}
