package icore.entity;

/**
 * One temperature reading from a device; the value stays the string given, never parsed or
 * range-checked here.
 */
public class BodyTemperature extends InformatCoreObservation {

    private String temperature;
    
    public BodyTemperature(String deviceID, String recordTime, String temperature){
        super(deviceID, recordTime);
        this.temperature=temperature;
        
        // Display label only; the coded unit goes in unitOfMeasure.
        super.setUnit("degrees C");
        // "Cel" is the unit code for degrees C according to Unified Code for Units of Measure (UCUM)
        super.setUnitOfMeasure("Cel");
        super.setSnomedCode("386725007");
        super.setLoincCode("8310-5");
        super.setLoincDisplay("Body temperature");
        super.setSnomedDisplay("Body temperature");
    }

    @Override
    public String getValue() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }
}
