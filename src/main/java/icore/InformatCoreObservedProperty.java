package icore;

/**
 * One reading as a device posts it: the device, the observation type, its FHIR date-time and
 * the value as a string.
 */
public class InformatCoreObservedProperty {

    private String deviceID;

    private String observationType;

    private String lastUpdated;

    private String value;

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getObservationType() {
        return observationType;
    }

    public void setObservationType(String observationType) {
        this.observationType = observationType;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
