/*
 * Settings pair of an availability flag and a unit type stored as text.
 */
package com.syvarex.android.polyfazer.model.location;

import com.syvarex.android.polyfazer.model.base.Entity;

public class EVSESettings extends Entity {
    private boolean available;
    private String unitType;


    public boolean isAvailable() {
        return available;
    }

    /**
     * Needs an exact, case-sensitive enum name; null or unrecognised text falls back to CHARGER.
     */
    public UnitType getUnitType() {
        try {
            return UnitType.valueOf(unitType);
        } catch (IllegalArgumentException | NullPointerException e) {
            return UnitType.CHARGER;
        }
    }


    public enum UnitType {
        CUBESAFE, CHARGER
    }

}
