/*
 * Models one electrodermal-activity reading, keeping the value as an unparsed string and setting
 * its microsiemens unit and code pair once, in the constructor.
 */
package icore.entity;

public class ElectrodermalActivity extends InformatCoreObservation {

    private String eda;
    
    public ElectrodermalActivity(String deviceID, String recordTime, String eda){
        super(deviceID, recordTime);
        this.eda=eda;
        
        // The display unit is spelled out, while the UCUM field uses the micro symbol.
        super.setUnit("microsiemens");
        super.setUnitOfMeasure("µS");
        super.setLoincCode("72284-3");
        super.setSnomedCode("64501009");
        super.setLoincDisplay("Skin assessment panel");
        super.setSnomedDisplay("Galvanic skin response");
    }

    @Override
    public String getValue() {
        return eda;
    }

    public void setEda(String eda) {
        this.eda = eda;
    }
}
