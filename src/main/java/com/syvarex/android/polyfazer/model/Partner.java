package com.syvarex.android.polyfazer.model;

import com.syvarex.android.polyfazer.model.base.Entity;

/**
 * Declares no members; all state and behaviour come from Entity.
 */
public class Partner extends Entity {

}
