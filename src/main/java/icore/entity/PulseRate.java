package icore.entity;

/**
 * Pulse reading in beats per minute, kept as the string given.
 */
public class PulseRate extends InformatCoreObservation {
    
    private String rate;
    
    public PulseRate(String deviceID, String recordTime, String rate){
        super(deviceID, recordTime);
        this.rate=rate;
        
        super.setUnit("beats/minute");
        // "/min" is the unit code for beats/minute according to Unified Code for Units of Measure (UCUM)
        super.setUnitOfMeasure("/min");
        super.setSnomedCode("78564009");
        super.setLoincCode("8867-4");
        // LOINC and SNOMED displays are set separately, so they can differ, as here.
        super.setLoincDisplay("Heart rate");
        super.setSnomedDisplay("Pulse rate");
    }

    @Override
    public String getValue() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }
}
