/*
 * Lists tariffs one per row, each shown as its long text description built with the energy unit
 * name fixed at construction. getView reuses recycled rows through a ViewHolder that caches the
 * single TextView.
 */
package com.syvarex.android.polyfazer.locations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvarex.android.polyfazer.R;
import com.syvarex.android.polyfazer.model.tariff.Tariff;
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter;

public class TariffAdapter extends ItemArrayAdapter<Tariff> {

    /**
     * Passed unchanged to every description; showing a different unit needs a new adapter.
     */
    private String energyUnitName;

	public TariffAdapter(Context context, String energyUnitName) {
        super(context);
        this.energyUnitName = energyUnitName;
	}

    private class ViewHolder {
        private TextView text;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.list_item_tariff_detail, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			// Looked up once per inflated row and kept in the tag for later reuse.
			viewHolder.text = (TextView) row.findViewById(R.id.text_tariff_description);
			row.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) row.getTag();
		
		Tariff item = getClassItem(position);
		viewHolder.text.setText(item.getLongTextDescription(getContext(), energyUnitName));
		return row;
	}
}
