/*
 * Base for single device readings exported as coded clinical observations, holding device ID, a
 * FHIR record time, unit texts, LOINC and SNOMED codes with displays, and a persistence flag. Each
 * subclass calls the two-argument constructor, then fills the unit and code fields through the
 * setters and supplies its reading through getValue. Values stay strings; nothing here validates
 * or converts them.
 */
package icore.entity;

import ca.uhn.fhir.model.primitive.DateTimeDt;

public abstract class InformatCoreObservation {

    private String deviceID;

    private DateTimeDt recordTime;

    private String unit;

    private String unitOfMeasure;

    private String loincDisplay;

    private String snomedDisplay;

    public String getLoincDisplay() {
        return loincDisplay;
    }

    public void setLoincDisplay(String loincDisplay) {
        this.loincDisplay = loincDisplay;
    }

    public String getSnomedDisplay() {
        return snomedDisplay;
    }

    public void setSnomedDisplay(String snomedDisplay) {
        this.snomedDisplay = snomedDisplay;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public void setUnitOfMeasure(String unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    private String snomedCode;

    private String loincCode;

    /**
     * The two-argument constructor sets this to false, and only the setter changes it.
     */
    private boolean persistanceFlag;

    /**
     * Each subclass returns its own raw reading string, without the unit.
     */
    abstract public String getValue();

    public boolean isPersistanceFlag() {
        return persistanceFlag;
    }

    public void setPersistanceFlag(boolean persistanceFlag) {
        this.persistanceFlag = persistanceFlag;
    }

    /**
     * Leaves every field null and the flag false, so the codes must be set separately.
     */
    public InformatCoreObservation(){
    }

    public InformatCoreObservation(String deviceID, String recordTimeStr) {
        this.deviceID = deviceID;
        // The text is parsed by the FHIR DateTimeDt type, so it must follow that type's date-time
        // format.
        recordTime = new DateTimeDt(recordTimeStr);

        persistanceFlag=false;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public DateTimeDt getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(DateTimeDt recordTime) {
        this.recordTime = recordTime;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSnomedCode() {
        return snomedCode;
    }

    public void setSnomedCode(String snomedCode) {
        this.snomedCode = snomedCode;
    }

    public String getLoincCode() {
        return loincCode;
    }

    public void setLoincCode(String loincCode) {
        this.loincCode = loincCode;
    }
}
