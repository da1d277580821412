/*
 * Models a charging tariff as a list of elements, each priced by components, and turns it into
 * display text. Both description methods first check isFree; a free tariff yields the single
 * free-charging string, otherwise each element's text goes on its own line and the outer
 * whitespace is trimmed.
 */
package com.syvarex.android.polyfazer.model.tariff;

import android.content.Context;

import com.syvarex.android.polyfazer.R;
import com.syvarex.android.polyfazer.model.base.Entity;

import java.util.ArrayList;
import java.util.List;

public class Tariff extends Entity {
    private int tariffID;
    private String currency;
    private int partnerID;
    public List<TariffElement> elements;
    private int taxPercent;

    public int getTariffID() {
        return tariffID;
    }

    public String getCurrency() {
        return currency;
    }

    public int getTaxPercent() {
        return taxPercent;
    }

    /**
     * Creates the list on first access, so the loops below never see null; the created list is
     * stored, so items added through it stay.
     */
    public List<TariffElement> getElements() {
        if (elements == null) {
            elements = new ArrayList<>();
        }
        return elements;
    }

    public int getPartnerID(){
        return partnerID;
    }

    public String getTextDescription(Context context, String energyUnitName) {
        if (isFree()) {
            return context.getString(R.string.text_free_charging_tariff);
        }
        String description = "";
        for (TariffElement element : getElements()) {
            description += element.getTextDescription(context, getCurrency(), energyUnitName) + "\n";
        }
        description = description.trim();

        return description;
    }

    public String getLongTextDescription(Context context, String energyUnitName) {
        if (isFree()) {
            return context.getString(R.string.text_free_charging_tariff);
        }
        String description = "";
        for (TariffElement element : getElements()) {
            description += element.getLongTextDescription(context, getCurrency(), energyUnitName) + "\n";
        }
        description = description.trim();

        return description;
    }

    /**
     * True when no element reports a non-free component, which includes an empty element list, so
     * a tariff with no elements is described as free.
     */
    public boolean isFree(){
        for(TariffElement element : getElements()){
            if (!element.isFree()){
                return false;
            }
        }
        return true;
    }
}
