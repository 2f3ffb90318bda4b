/*
 * Models one heart-rate-variability reading whose value is kept as the device's string and whose
 * unit and codes are fixed by the constructor.
 */
package icore.entity;

public class HeartRateVariability extends InformatCoreObservation {
    
    private String hrv;
    
    public HeartRateVariability(String deviceID, String recordTime, String hrv) {
        super(deviceID, recordTime);
        this.hrv=hrv;
        
        // The reading is taken to be in seconds, and the string value is stored without
        // conversion.
        super.setUnit("s");
        super.setUnitOfMeasure("s");
        super.setSnomedCode("250920007");
        super.setLoincCode("80404-7");
        super.setLoincDisplay("Heart rate variability");
        super.setSnomedDisplay("Standard deviation of phase");
    }

    @Override
    public String getValue() {
        return hrv;
    }

    public void setHrv(String hrv) {
        this.hrv = hrv;
    }
}
