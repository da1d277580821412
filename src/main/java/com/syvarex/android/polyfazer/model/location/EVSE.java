/*
 * Models one EVSE: its IDs, status, connectors, settings, images and the session running on it.
 * fromEVSEState merges a live state snapshot into an already loaded instance, so the connectors
 * list must already be set. It updates the status, the connectors matched by ID and the active
 * session in place. The other methods derive display values, such as availability and a position
 * letter, from the stored fields.
 */
package com.syvarex.android.polyfazer.model.location;

import com.google.gson.annotations.SerializedName;
import com.syvarex.android.polyfazer.model.Coordinates;
import com.syvarex.android.polyfazer.model.Session;
import com.syvarex.android.polyfazer.model.base.Entity;

import java.util.List;

public class EVSE extends Entity {

	/**
	 * Resolves to "EVSEID", the simple class name followed by "ID".
	 */
	public static final String ARG_EVSE_ID = EVSE.class.getSimpleName() + "ID";
	public static final String ARG_POSITION = "position";
	public static final String ARG_PHYSICAL_REFERENCE = "physical_reference";

	private int evseID;
	private int locationID;
	private int partnerID;
	private String uid;
	private Status status;
	private int channel;
	private double pulseMultiplier;
	private List<Connector> connectors;
	@SerializedName("floor_level")
	private int floorLevel;
	private Coordinates coordinates;
	private String physicalReference;
	private String positionLetter;
	private String controlPhoneNumber;
	private EVSESettings settings;
	private List<com.syvarex.android.polyfazer.model.Image> images;

	private Session activeSession;

	@Override
	public String toString() {
		return "EVSE{" +
				"evseID=" + evseID +
				", locationID=" + locationID +
				", partnerID=" + partnerID +
				", uid='" + uid + '\'' +
				", status=" + status +
				", channel=" + channel +
				", pulseMultiplier=" + pulseMultiplier +
				", connectors=" + connectors +
				", floorLevel=" + floorLevel +
				", coordinates=" + coordinates +
				", physicalReference='" + physicalReference + '\'' +
				", positionLetter='" + positionLetter + '\'' +
				", controlPhoneNumber='" + controlPhoneNumber + '\'' +
				", settings=" + settings +
				", images=" + images +
				", activeSession=" + activeSession +
				"} " + super.toString();
	}

	public void fromEVSEState(EVSEState evseState) {
		status = evseState.getStatus();

		// Each incoming connector state is applied to every connector with the same ID. States
		// without a match are ignored, and a null connectors list throws here.
		for (ConnectorState connectorState : evseState.getConnectors()) {
			for (Connector connector : connectors) {
				if (connector.getConnectorID() == connectorState.getConnectorID()) {
					connector.fromConnectorState(connectorState);
				}
			}
		}

		// Only the first session of the snapshot is used. An existing session object is updated in
		// place so anything holding it sees the change, and an empty list clears it.
		if (!evseState.getSessions().isEmpty()) {
			if (activeSession != null) {
				activeSession.fromSessionState(evseState.getSessions().get(0));
			} else {
				activeSession = evseState.getSessions().get(0).getAsSession();
			}
		} else {
			activeSession = null;
		}
	}

	public enum Status {AVAILABLE, BLOCKED, CHARGING, INOPERATIVE, OUTOFORDER, PLANNED, REMOVED, RESERVED, UNKNOWN}

	/**
	 * CHARGING counts as available too; a null status gives false.
	 */
	public boolean isAvailable() {
		return status == Status.AVAILABLE || status == Status.CHARGING;
	}

	/**
	 * A connector counts only when both its tariff and its standard are set; an empty list gives
	 * false.
	 */
	public boolean hasAtLeastOneValidConnector() {
		for (Connector connector : getConnectors()) {
			if (connector.getTariff() != null && connector.getStandard() != null) {
				return true;
			}
		}
		return false;
	}

	public int getEvseID() {
		return evseID;
	}
	
	public int getLocationID() {
		return locationID;
	}
	
	public int getPartnerID() {
		return partnerID;
	}
	
	public String getUid() {
		return uid;
	}
	
	public Status getStatus() {
		return status;
	}
	
	public int getChannel() {
		return channel;
	}
	
	public double getPulseMultiplier() {
		return pulseMultiplier;
	}

	public List<Connector> getConnectors() {
		return connectors;
	}

	public void setConnectors(List<Connector> connectors) {
		this.connectors = connectors;
	}

	public int getFloorLevel() {
		return floorLevel;
	}
	
	public Coordinates getCoordinates() {
		return coordinates;
	}
	
	public String getPhysicalReference() {
		return physicalReference;
	}

	public EVSESettings getSettings() {
		return settings;
	}

	public List<com.syvarex.android.polyfazer.model.Image> getImages() {
		return images;
	}

	public String getControlPhoneNumber() {
		return controlPhoneNumber;
	}

	public String getPositionLetter() {
		return positionLetter == null ? "-" : positionLetter;
	}

	/**
	 * First connector, or null when the list is null or empty.
	 */
	public Connector getConnector() {
		return connectors != null && !connectors.isEmpty() ? connectors.get(0) : null;
	}

	public Session getActiveSession() {
		return activeSession;
	}

	/**
	 * With channel 0 the zero-based position picks the letter, so position 2 gives 'C'. Otherwise
	 * the one-based channel decides and position is ignored, so channel 1 gives 'A'.
	 */
	public char getPositionAsLetter(int position) {
		return (char) (getChannel() == 0 ? position + 65 : getChannel() + 65 - 1);
	}
}
