/*
 * Models one body-weight reading as a coded observation: the reading stays an unparsed string,
 * while the unit and code fields are fixed when it is built.
 */
package icore.entity;

public class BodyWeight extends InformatCoreObservation {
    
    private String weight;
    
    public BodyWeight(String deviceID, String recordTime, String weight){
        super(deviceID, recordTime);
        this.weight=weight;
        
        // The display unit and the UCUM code are the same here, both kg.
        super.setUnit("kg");
        super.setUnitOfMeasure("kg");
        super.setSnomedCode("27113001");
        super.setLoincCode("29463-7");
        super.setLoincDisplay("Body weight");
        super.setSnomedDisplay("Body weight");
    }

    @Override
    public String getValue() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
}
