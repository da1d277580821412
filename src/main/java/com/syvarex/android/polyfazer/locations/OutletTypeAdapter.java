/*
 * Shows a checkbox list of outlet standards, with each checked state kept in its
 * OutletTypeSelectionItem. getView binds a recycled row's checkbox to the item it currently shows
 * and forwards user toggles to the optional listener. checkAll selects every item without calling
 * the listener.
 */
package com.syvarex.android.polyfazer.locations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.syvarex.android.polyfazer.R;
import com.syvarex.android.polyfazer.model.location.Standard;
import com.syvarex.android.polyfazer.widget.ItemArrayAdapter;

public class OutletTypeAdapter extends ItemArrayAdapter<OutletTypeAdapter.OutletTypeSelectionItem> {

    /**
     * Optional; while null, a toggle only updates its item.
     */
    private OnOutletTypeCheckedChangedListener listener;

    public OutletTypeAdapter(Context context) {
		super(context);
	}
    
    /**
     * The listener is not called here; the redraw rebinds each checkbox with its listener
     * detached, so no change events fire.
     */
    public void checkAll() {
    	for (OutletTypeSelectionItem item : getItems()) { 
    		item.setSelected(true);
    	}
		notifyDataSetChanged();
    }

    /**
     * Caches the checkbox lookup per inflated row through the row's tag.
     */
    private class ViewHolder {
        CheckBox checkbox;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			row = inflater.inflate(R.layout.list_item_outlet_type, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.checkbox = (CheckBox) row.findViewById(R.id.checkbox);
			row.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) row.getTag();
		
		final OutletTypeSelectionItem item = getClassItem(position);
		// The previous item's listener is removed first, so setChecked cannot write to that item.
		viewHolder.checkbox.setOnCheckedChangeListener(null);
		viewHolder.checkbox.setChecked(item.isSelected());
		// The lambda captures this position's item, so a recycled row writes only to the item it
		// currently shows.
		viewHolder.checkbox.setOnCheckedChangeListener((button, checked)-> {
                item.setSelected(checked);
                if (listener != null) {
                    listener.onCheckedChanged(item.getOutletType(), checked);
                }
			});
		viewHolder.checkbox.setText(item.getOutletType().getOutletTypeText(getContext()));
		return row;
	}
	
	/**
	 * Pairs a fixed outlet type with a mutable selection flag that getView and checkAll update.
	 */
	public static class OutletTypeSelectionItem {
		private boolean selected;
		private Standard.StandardType outletType;
		
		public OutletTypeSelectionItem(Standard.StandardType outletType, boolean selected) {
			this.outletType = outletType;
			this.selected = selected;
		}
		
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public Standard.StandardType getOutletType() {
			return outletType;
		}

		public boolean isSelected() {
			return selected;
		}
	}

    public void setListener(OnOutletTypeCheckedChangedListener listener) {
        this.listener = listener;
    }

    public interface OnOutletTypeCheckedChangedListener {
        void onCheckedChanged(Standard.StandardType outletType, boolean checked);
    }
}
