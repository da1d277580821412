/*
 * Empty entity type for the restrictions attached to a tariff element.
 */
package com.syvarex.android.polyfazer.model.tariff;

import com.syvarex.android.polyfazer.model.base.Entity;

public class TariffRestrictions extends Entity {
}
