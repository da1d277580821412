/*
 * Holds one charging location as mapped from JSON by Gson, with snake_case keys bound through
 * SerializedName, and turns that data into display text: address block, localized directions and
 * descriptions, facility list and charge titles. Several getters replace a null field with a
 * default (empty list, UNKNOWN type, round-the-clock Hours) and store it, so later calls return
 * that same object. fromLocationState overlays live state onto the location and passes each EVSE
 * state to the EVSE with the same id. The connector queries walk every EVSE and each of its
 * connectors, stopping at the first match where they can.
 */
package com.syvarex.android.polyfazer.model.location;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.syvarex.android.polyfazer.R;
import com.syvarex.android.polyfazer.model.BusinessDetails;
import com.syvarex.android.polyfazer.model.Coordinates;
import com.syvarex.android.polyfazer.model.DisplayText;
import com.syvarex.android.polyfazer.model.Image;
import com.syvarex.android.polyfazer.model.Partner;
import com.syvarex.android.polyfazer.model.base.Entity;
import com.syvarex.android.polyfazer.model.tariff.Tariff;
import com.syvarex.android.polyfazer.utils.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the ConnectorHolder queries by scanning the connectors of all EVSEs in the evses
 * list.
 */
public class Location extends Entity implements ConnectorHolder{
    /**
     * Returns the energy unit name of the region, falling back to "kWh".
     */
    public String getEnergyUnitName(){
        if (getRegion()!=null){
            return TextUtils.INSTANCE.notNullOrElse(getRegion().getEnergyUnitName(), "kWh");
        }
        else {
            return "kWh";
        }
    }

    /**
     * This returns the right text for the button depending on the unit types of the outlets.
     * @param context The context used to resolve the strings.
     * @return The right string to display on the button to activate the charge.
     */
    public String getChargeButtonText(Context context){
        int cubesaveCount = 0;
        int totalTypes = 0;
        // EVSEs without settings are skipped, so totalTypes counts only EVSEs that have settings.
        // For example, three EVSEs where one has no settings and two are CUBESAFE give 2 == 2, and
        // the CubeSafe-only text is chosen.
        for (EVSE evse:evses){
            if (evse.getSettings()==null){
                continue;
            }
            if (evse.getSettings().getUnitType()==EVSESettings.UnitType.CUBESAFE){
                cubesaveCount++;
            }
            totalTypes++;
        }
        // The cubesaveCount > 0 guard stops a location where no EVSE has settings (0 == 0) from
        // being treated as all CubeSafe. With one CubeSafe unit out of two, the combined
        // "charge/cubesafe" text is returned instead.
        if (cubesaveCount > 0 && cubesaveCount == totalTypes){
            //All the outlets with settings are CubeSave units.
            return context.getString(R.string.button_charge_cubesafe);
        }
        else if (cubesaveCount > 0) {
            return context.getString(R.string.charge_title) + "/" + context.getString(R.string.button_charge_cubesafe);
        }

        return context.getString(R.string.charge_title);
    }


    /**
     * Counts EVSEs the same way as getChargeButtonText and picks among three selection titles: all
     * CubeSafe, mixed, or none.
     */
    public String getOutletSelectionTitleText(Context context){
        int cubesaveCount = 0;
        int totalTypes = 0;
        for (EVSE evse:evses){
            if (evse.getSettings()==null){
                continue;
            }
            if (evse.getSettings().getUnitType()== EVSESettings.UnitType.CUBESAFE){
                cubesaveCount++;
            }
            totalTypes++;
        }
        if (cubesaveCount > 0 && cubesaveCount == totalTypes){
            //All the outlets with settings are CubeSave units.
            return context.getString(R.string.title_activity_charge_selection_cubesave);

        }
        else if (cubesaveCount > 0) {
            return context.getString(R.string.title_activity_charge_selection_cubesave_combined);
        }
        return context.getString(R.string.title_activity_charge_selection);
    }


    /**
     * Creates and stores an empty list when directions is absent, so the caller gets the live
     * field and can add to it.
     */
    public List<DisplayText> getDirections() {
        if (directions==null){
            directions = new ArrayList<DisplayText>();
        }
        return directions;
    }

    /**
     * Unlike getDirections, an absent list yields a fresh empty list and the field stays null.
     */
    public List<DisplayText> getLocalizedDirections(){
        if (directions==null){
            return new ArrayList<DisplayText>();
        }
        //Find the match for this locale.
        List<DisplayText> localized = new ArrayList<DisplayText>();
        List<DisplayText> en = new ArrayList<DisplayText>();

        // Device-language and English entries are collected separately, so on an English device an
        // English entry lands in both lists.
        for (DisplayText dt:getDirections()){
            if (Locale.getDefault().getLanguage().equals(dt.getLanguage())){
                localized.add(dt);
            }
            if ("en".equals(dt.getLanguage())){
                en.add(dt);
            }
        }
        // The device language wins, otherwise the English entries are returned, which may be
        // empty. For example, a "de" device with "fr" and "en" entries gets the "en" entries.
        if (!localized.isEmpty()) {
            return localized;
        }
        else {
            return en;
        }
    }

    /**
     * May return null, unlike getDirections, because no default list is created here.
     */
    public List<DisplayText> getDescriptions() {
        return descriptions;
    }

    public enum LocationType{
        ON_STREET,
        PARKING_GARAGE,
        UNDERGROUND_GARAGE,
        PARKING_LOT,
        OTHER,
        UNKNOWN;
        /**
         * The default branch gives the same text as UNKNOWN for any constant without its own case.
         */
        public String getText(Context context){
            switch (this){
                case ON_STREET:
                    return context.getString(R.string.text_location_type_on_street);
                case PARKING_GARAGE:
                    return context.getString(R.string.text_location_type_parking_garage);
                case UNDERGROUND_GARAGE:
                    return context.getString(R.string.text_location_type_underground_garage);
                case PARKING_LOT:
                    return context.getString(R.string.text_location_type_parking_lot);
                case OTHER:
                    return context.getString(R.string.text_location_type_other);
                case UNKNOWN:
                    return context.getString(R.string.text_location_type_unknown);
                default:return context.getString(R.string.text_location_type_unknown );
            }
        }
    }

    public enum PolyfazerType{
        STANDARD,MOCK,EXTERNAL,OCPI
    }

    public enum Status{
        OPEN,
        CLOSED,
        BROKEN,
        BUSY;
    }

    public enum Facility{
        HOTEL,
        RESTAURANT,
        CAFE,
        MALL,
        SUPERMARKET,
        SPORT,
        RECREATION_AREA,
        NATURE,
        MUSEUM,
        BUS_STOP,
        TAXI_STAND,
        TRAIN_STATION,
        AIRPORT,
        CARPOOL_PARKING,
        FUEL_STATION,
        WIFI,
        POLYFAZER_WIFI;

        public String getText(Context context){
            switch (this){
                case HOTEL:
                    return context.getString(R.string.text_facilities_hotel);
                case RESTAURANT:
                    return context.getString(R.string.text_facilities_restaurant);
                case CAFE:
                    return context.getString(R.string.text_facilities_cafe);
                case MALL:
                    return context.getString(R.string.text_facilities_mall);
                case SUPERMARKET:
                    return context.getString(R.string.text_facilities_supermarket);
                case SPORT:
                    return context.getString(R.string.text_facilities_sport);
                case RECREATION_AREA:
                    return context.getString(R.string.text_facilities_recreation_area);
                case NATURE:
                    return context.getString(R.string.text_facilities_nature);
                case MUSEUM:
                    return context.getString(R.string.text_facilities_museum);
                case BUS_STOP:
                    return context.getString(R.string.text_facilities_bus_stop);
                case TAXI_STAND:
                    return context.getString(R.string.text_facilities_taxi_stand);
                case TRAIN_STATION:
                    return context.getString(R.string.text_facilities_train_station);
                case AIRPORT:
                    return context.getString(R.string.text_facilities_airport);
                case CARPOOL_PARKING:
                    return context.getString(R.string.text_facilities_carpool_parking);
                case FUEL_STATION:
                    return context.getString(R.string.text_facilities_fuel_station);
                case WIFI:
                    return context.getString(R.string.text_facilities_wifi);
                case POLYFAZER_WIFI:
                    return context.getString(R.string.text_facilities_polyfazer_wifi);
                // A facility without its own case produces an empty string, which
                // getFacilitiesText still follows with a newline.
                default:return "";
            }
        }

    }

    private int locationID;
    private int partnerID;
    private boolean development;

    private Partner partner;
    private Status status;

    private String id;
    private LocationType type;
    private PolyfazerType polyfazerType;
    private boolean elvisParkingEnabled;
    private String name;
    private String address;
    private String houseNumber;
    private String floor;
    private String city;
    @SerializedName("postal_code")
    private String postalCode;
    private String country;
    private Coordinates coordinates;
    private List<EVSE> evses;
    private BusinessDetails operator;
    private List<Facility> facilities;
    @SerializedName("opening_times")
    private Hours openingTimes;
    @SerializedName("charging_when_closed")
    private boolean chargingWhenClosed;
    private List<Image> images;
    private boolean polyfazerEnabled;
    private Region region;

    /**
     * A single EVSE held apart from the evses list; it is only read and written through getEvse
     * and setEvse.
     */
    private EVSE evse;

    private List<DisplayText> directions;
    private List<DisplayText> descriptions;

    /**
     * Replaced wholesale by fromLocationState with the state's list.
     */
    private List<DisplayText> currentInfoList;

    /**
     * Returns null when there are no descriptions, then the first entry in the device language,
     * else the first entry whatever its language.
     */
    public String getLocationDescription(Context context){
        if (descriptions == null || descriptions.isEmpty()){
            return null;
        }
        for (DisplayText dt: getDescriptions()){
            if (Locale.getDefault().getLanguage().equals(dt.getLanguage())){
                return dt.getText();
            }
        }
        return descriptions.get(0).getText();
    }

    /**
     * Same selection as getLocationDescription: null when empty, then the device-language entry,
     * else the first entry.
     */
    public String getCurrentInfo(Context context) {
        if (currentInfoList == null || currentInfoList.isEmpty()){
            return null;
        }
        for (DisplayText dt: getCurrentInfoList()){
            if (Locale.getDefault().getLanguage().equals(dt.getLanguage())){
                return dt.getText();
            }
        }
        return currentInfoList.get(0).getText();
    }

    /**
     * Builds up to three lines: street, house number and floor, then city and postal code, then
     * country. For example, "Main St", "5", floor "2", "Oslo", "0150", "NO" gives "Main St 5 -
     * <floor text>", a newline, "Oslo 0150", a newline, "NO". The floor goes through a formatted
     * string resource.
     */
    public String getCombinedAddress(Context context){
        String combinedAddress="";
        if (TextUtils.INSTANCE.isNotNullOrEmpty(getAddress())){
            combinedAddress = combinedAddress + getAddress();
        }
        if (TextUtils.INSTANCE.isNotNullOrEmpty(getHouseNumber())){
            combinedAddress = combinedAddress + " " + getHouseNumber();
        }
        if (TextUtils.INSTANCE.isNotNullOrEmpty(getFloor())){
            combinedAddress = combinedAddress + " - " + context.getString(R.string.text_floor, getFloor());
        }
        String cityAndCode = "";
        if (TextUtils.INSTANCE.isNotNullOrEmpty(getCity())){
            // The space after the city is trimmed off below when no postal code follows.
            cityAndCode = cityAndCode + getCity() + " ";
        }
        if (TextUtils.INSTANCE.isNotNullOrEmpty(getPostalCode())){
            cityAndCode = cityAndCode + getPostalCode();
        }
        // The city line is added only when city or postal code produced text, so no blank middle
        // line appears.
        if (!cityAndCode.trim().isEmpty()){
            combinedAddress = combinedAddress + "\n" + cityAndCode.trim();
        }
        if (TextUtils.INSTANCE.isNotNullOrEmpty(getCountry())){
            combinedAddress = combinedAddress + "\n" + getCountry();
        }
        // The trim removes a leading space or newline left when earlier parts are missing. For
        // example, only a city "Oslo" builds "\nOslo" and returns "Oslo".
        return combinedAddress.trim();
    }

    public List<DisplayText> getCurrentInfoList() {
        return currentInfoList;
    }

    public int getLocationID() {
        return locationID;
    }

    public int getPartnerID() {
        return partnerID;
    }

    public boolean isDevelopment() {
        return development;
    }

    public Partner getPartner() {
        return partner;
    }

    public Status getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    /**
     * Stores UNKNOWN when the type is absent, so the getter never returns null.
     */
    public LocationType getType() {
        if (type==null){
            type = LocationType.UNKNOWN;
        }
        return type;
    }

    public PolyfazerType getPolyfazerType() {
        return polyfazerType;
    }

    public boolean isElvisParkingEnabled() {
        return elvisParkingEnabled;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public List<EVSE> getEvses() {
        return evses;
    }

    /**
     * A null reference returns the evses field itself; otherwise a new list holds the EVSEs whose
     * physical reference matches case-insensitively, and it is empty when none match. The local
     * list shadows the field, hence this.evses in the loop.
     */
    public List<EVSE> getEvses(String physicalReference) {
        if (physicalReference==null){
            return evses;
        }
        List<EVSE> evses = new ArrayList<EVSE>();
        for (EVSE evse:this.evses){
            if (physicalReference.equalsIgnoreCase(evse.getPhysicalReference())){
                evses.add(evse);
            }
        }
        return evses;
    }

    public BusinessDetails getOperator() {
        return operator;
    }

    /**
     * Stores an empty list when absent so getFacilitiesText can test isEmpty without a null check.
     */
    public List<Facility> getFacilities() {
        if (facilities==null){
            facilities = new ArrayList<Facility>();
        }
        return facilities;
    }

    public List<Image> getImages() {
        return images;
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * A location without opening times is treated as open around the clock; the default Hours is
     * stored and reused on later calls.
     */
    public Hours getOpeningTimes() {
        if (openingTimes==null){
            openingTimes = new Hours();
            openingTimes.setTwentyfourseven(true);
        }
        return openingTimes;
    }

    public boolean isChargingWhenClosed() {
        return chargingWhenClosed;
    }

    @Override
    public boolean containsStandardType(Standard.StandardType standardType) {
        for (EVSE evse:getEvses()){
            for (Connector connector:evse.getConnectors()){
                // Returns on the first connector with the requested standard; null standards never
                // match.
                if (connector.getStandard()!=null && connector.getStandard() == standardType){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing without coordinates. Otherwise it asks any app that handles an ACTION_VIEW maps
     * URL with the latitude,longitude pair as destination; if no app can open it, the exception is
     * caught and a toast reports the missing map application.
     */
    public void navigateTo(Context context){
        if (coordinates==null){
            //Cannot navigate without knowing the target location.
            return;
        }
        Intent navigateTo = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr="+ getCoordinates().getLatitude()+","+ getCoordinates().getLongitude()));
        try {
            context.startActivity(navigateTo);
        }
        catch(ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.error_missing_map_application), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Overwrites status, opening times, development flag and current info from the state. A null
     * opening-times value from the state later becomes the round-the-clock default in
     * getOpeningTimes.
     */
    public void fromLocationState(LocationState locationState){
        //Set the location details then update the evse details based on the location state.
        status = locationState.getStatus();
        openingTimes = locationState.getOpeningTimes();
        development = locationState.isDevelopment();
        currentInfoList = locationState.getCurrentInfoList();
        //Arrange the evses in this location by their id.
        SparseArray<EVSE> evseMap = new SparseArray<EVSE>();
        for (EVSE evse:evses){
            evseMap.put(evse.getEvseID(), evse);
        }
        //Update each evse in this location from the corresponding evse state.
        for (EVSEState evseState:locationState.getEvses()){
            EVSE updateEvse = evseMap.get(evseState.getEvseID());
            if (updateEvse!=null){
                updateEvse.fromEVSEState(evseState);
            }
        }
    }

    public EVSE getEvse() {
        return evse;
    }

    public void setEvse(EVSE evse){
        this.evse = evse;
    }

    /**
     * Lists one facility per line and trims the trailing newline. For example, CAFE and WIFI give
     * their two texts separated by one newline.
     */
    public String getFacilitiesText(Context context){
        if (getFacilities().isEmpty()){
            return context.getString(R.string.text_facilities_no_facilities);
        }
        String facilitiesAsString="";
        for (Facility facility:getFacilities()){
            facilitiesAsString += facility.getText(context) + "\n";
        }
        return facilitiesAsString.trim();
    }

    /**
     * Connectors with the same tariff id collapse to one entry, and a later connector's tariff
     * replaces an earlier one. The result follows HashMap iteration order, so its order is not
     * fixed.
     */
    public List<Tariff> getUniqueTariffs(){
        //Go through each connector's tariff and keep one tariff per tariff id.
        Map<Object, Tariff> tariffMap = new HashMap<>();
        for (EVSE evse:getEvses()){
            for (Connector connector:evse.getConnectors()){
                if (connector.getTariff()!=null){
                    tariffMap.put(connector.getTariff().getTariffID(), connector.getTariff());
                }
            }
        }
        List<Tariff> uniqueTariffs = new ArrayList<>(tariffMap.values());
        return uniqueTariffs;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public String getFloor() {
        return floor;
    }

    public Region getRegion() {
        return region;
    }

    public boolean isPolyfazerEnabled() {
        return polyfazerEnabled;
    }

    @Override
    public boolean containsPowerOutputAtLeast(int powerOutput) {
        for (EVSE evse:getEvses()){
            for (Connector connector:evse.getConnectors()){
                // The comparison is inclusive: a 50 connector satisfies a request for at least 50.
                if (connector.getPowerOutput()>=powerOutput){
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public String toString() {
        // Lists every field, including the single evse, then appends the superclass string.
        return "Location{" +
                "locationID=" + locationID +
                ", partnerID=" + partnerID +
                ", development=" + development +
                ", partner=" + partner +
                ", status=" + status +
                ", id='" + id + '\'' +
                ", type=" + type +
                ", polyfazerType=" + polyfazerType +
                ", elvisParkingEnabled=" + elvisParkingEnabled +
                ", name='" + name + '\'' +
                ", address='" + address + '\'' +
                ", houseNumber='" + houseNumber + '\'' +
                ", floor='" + floor + '\'' +
                ", city='" + city + '\'' +
                ", postalCode='" + postalCode + '\'' +
                ", country='" + country + '\'' +
                ", coordinates=" + coordinates +
                ", evses=" + evses +
                ", operator=" + operator +
                ", facilities=" + facilities +
                ", openingTimes=" + openingTimes +
                ", chargingWhenClosed=" + chargingWhenClosed +
                ", images=" + images +
                ", polyfazerEnabled=" + polyfazerEnabled +
                ", region=" + region +
                ", evse=" + evse +
                ", directions=" + directions +
                ", descriptions=" + descriptions +
                ", currentInfoList=" + currentInfoList +
                "} " + super.toString();
    }
}
