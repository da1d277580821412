/*
 * Holds one tariff element's price components and restrictions, and renders the components either
 * as a comma-separated line or as one line per component. All three component readers go through
 * getPriceComponents, which filters and sorts the stored list in place, so they see components
 * ordered by type.
 */
package com.syvarex.android.polyfazer.model.tariff;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.syvarex.android.polyfazer.model.base.Entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TariffElement extends Entity {
    @SerializedName("price_components")
    private List<PriceComponent> priceComponents;
    private TariffRestrictions restrictions;

    /**
     * Components without a type are removed from the stored list itself, not from a copy, so each
     * call rewrites the deserialized list; the rest are sorted by their type's natural order.
     */
    public List<PriceComponent> getPriceComponents() {
        if (priceComponents == null) {
            priceComponents = new ArrayList<>();
        }

        Iterator<PriceComponent> iterator = priceComponents.iterator();
        while(iterator.hasNext()) {
            PriceComponent priceComponent = iterator.next();
            if (priceComponent.getType() == null) {
                iterator.remove();
            }
        }

        Collections.sort(priceComponents, (priceComponent1, priceComponent2) -> {
            if (priceComponent1.getType() == null) {
                return 1;
            }
            return priceComponent1.getType().compareTo(priceComponent2.getType());
        });

        return priceComponents;
    }

    public TariffRestrictions getRestrictions() {
        return restrictions;
    }

    public String getTextDescription(Context context, String currency, String energyUnitName) {
        StringBuilder stringBuilder = new StringBuilder();

        for (PriceComponent priceComponent : getPriceComponents()) {
            stringBuilder.append(priceComponent.getTextDescription(context, currency, energyUnitName)).append(", ");
        }

        // Drops the trailing separator: components A and B build "A, B, ", and cutting the last
        // two characters gives "A, B"; with no components the builder stays empty and is returned
        // as is.
        if (stringBuilder.length() > 1) {
            stringBuilder = new StringBuilder(stringBuilder.substring(0, stringBuilder.length() - 2));
        }
        return stringBuilder.toString();
    }

    public String getLongTextDescription(Context context, String currency, String energyUnitName) {
        StringBuilder stringBuilder = new StringBuilder();

        for (PriceComponent priceComponent : getPriceComponents()) {
            stringBuilder.append(priceComponent.getLongTextDescription(context, currency, energyUnitName)).append("\n");
        }

        return stringBuilder.toString().trim();
    }

    /**
     * An element with no typed components counts as free.
     */
    public boolean isFree() {
        for (PriceComponent priceComponent : getPriceComponents()) {
            if (!priceComponent.isFree()) {
                return false;
            }
        }
        return true;
    }
}
