/*
 * Models one mean blood-pressure reading, holding the raw value as a string and setting its mmHg
 * unit and LOINC/SNOMED codes in the constructor, like the systolic and diastolic types.
 */
package icore.entity;

public class MeanPressure extends InformatCoreObservation {
    
	private String mean;
	
	public MeanPressure(String deviceID, String recordTime, String mean){
            super(deviceID, recordTime);
            this.mean=mean;
            
            super.setUnit("mmHg");
            super.setUnitOfMeasure("mm[Hg]");
            super.setSnomedCode("6797001");
            super.setLoincCode("8478-0");
            super.setLoincDisplay("Mean blood pressure");
            super.setSnomedDisplay("Mean blood pressure");
	}

        @Override
	public String getValue() {
            return mean;
	}
	
	public void setMean(String mean) {
            this.mean = mean;
	}
}
