/*
 * Models one diastolic blood-pressure reading from a device, storing the raw value as a string and
 * stamping it with its mmHg unit and LOINC/SNOMED codes in the constructor.
 */
package icore.entity;

public class DiastolicPressure extends InformatCoreObservation {
    
	private String diastolic;
	
	public DiastolicPressure(String deviceID, String recordTime, String diastolic){
            super(deviceID, recordTime);
            this.diastolic=diastolic;
            
            super.setUnit("mmHg");
            // UCUM writes millimetres of mercury with brackets, unlike the display unit.
            super.setUnitOfMeasure("mm[Hg]");
            super.setSnomedCode("271650006");
            super.setLoincCode("8462-4");
            super.setLoincDisplay("Diastolic blood pressure");
            super.setSnomedDisplay("Diastolic blood pressure");
	}

        @Override
	public String getValue() {
            return diastolic;
	}
	
	public void setDiastolic(String diastolic) {
            this.diastolic = diastolic;
	}
}
