package com.syvarex.android.polyfazer.model;

import com.syvarex.android.polyfazer.model.location.Location;

/**
 * Declares no members; all state and behaviour come from Location.
 */
public class SessionLocation extends Location {

}
