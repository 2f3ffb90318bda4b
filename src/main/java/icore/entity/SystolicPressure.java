/*
 * Models one systolic blood-pressure reading as a coded observation, keeping the value string as
 * given and setting the unit and code fields afterwards.
 */
package icore.entity;

public class SystolicPressure extends InformatCoreObservation {
    
	private String systolic;
	
	public SystolicPressure(String deviceID, String recordTime, String systolic){
            // The base constructor must run first, and it sets only the device and the time.
            super(deviceID, recordTime);
            this.systolic=systolic;
            
            super.setUnit("mmHg");
            super.setUnitOfMeasure("mm[Hg]");
            super.setSnomedCode("271649006");
            super.setLoincCode("8480-6");
            super.setLoincDisplay("Systolic blood pressure");
            super.setSnomedDisplay("Systolic blood pressure");
	}

        @Override
	public String getValue() {
            return systolic;
	}
	
	public void setSystolic(String systolic) {
            this.systolic = systolic;
	}
}
