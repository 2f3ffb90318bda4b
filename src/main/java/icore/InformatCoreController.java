/*
 * Accepts device readings over HTTP and keeps the latest reading of each type per device in static
 * in-memory maps that all requests share. It forwards accepted readings to a HAPI FHIR DSTU2
 * server as Observations inside transaction bundles. The first reading from a device looks up or
 * creates a FHIR Patient identified by the device ID and caches it next to that device's reading
 * map. Most reading types are posted at once. Systolic and diastolic readings are held until both
 * are present and not yet posted, then sent together as one blood pressure panel and flagged as
 * persisted.
 */
package icore;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.dstu2.composite.QuantityDt;
import ca.uhn.fhir.model.dstu2.composite.ResourceReferenceDt;
import ca.uhn.fhir.model.dstu2.resource.Bundle;
import ca.uhn.fhir.model.dstu2.resource.Observation;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.BundleTypeEnum;
import ca.uhn.fhir.model.dstu2.valueset.HTTPVerbEnum;
import ca.uhn.fhir.model.dstu2.valueset.ObservationStatusEnum;
import ca.uhn.fhir.model.primitive.IdDt;
import ca.uhn.fhir.model.primitive.InstantDt;
import ca.uhn.fhir.rest.client.IGenericClient;

import icore.entity.BodyTemperature;
import icore.entity.BodyWeight;
import icore.entity.DiastolicPressure;
import icore.entity.ElectrodermalActivity;
import icore.entity.HeartRateVariability;
import icore.entity.InformatCoreObservation;
import icore.entity.PulseRate;
import icore.entity.SystolicPressure;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InformatCoreController {
    /**
     * Device ID to (observation type string to latest accepted reading of that type); each
     * accepted reading replaces the previous one under its type key.
     */
    static Map<String, Map<String, InformatCoreObservation>> patientsObservations = new HashMap<String, Map<String, InformatCoreObservation>>();

    /**
     * Device ID to the Patient resolved on that device's first reading; it is filled in the same
     * step as patientsObservations, so the else branch below always finds an entry.
     */
    static Map<String, Patient> patientObMap = new HashMap<String, Patient>();

    /**
     * Returns a property object with only a fixed device ID set, as an example of the JSON body
     * that storeIotData accepts.
     */
    @RequestMapping("/sampleJSON")
    public InformatCoreObservedProperty sampleJSON(@RequestParam(value = "name", defaultValue = "World") String name) {
    	InformatCoreObservedProperty ob = new InformatCoreObservedProperty();
        ob.setDeviceID("1234234");
    	
        return ob;
    } 

    /**
     * Outcomes are reported as "SUCCESS:" or "ERROR:" strings in a normal response body, not as
     * HTTP error statuses; failures from FHIR calls or number parsing propagate as exceptions
     * instead.
     */
    @RequestMapping(value= "/storeIotData", method=RequestMethod.POST)
    public String storeIotData(@RequestBody InformatCoreObservedProperty ob) {
    	if (ob.getDeviceID() == null || ob.getDeviceID().length() == 0)
    		return "ERROR: deviceID cannot be null/empty";
    	if (ob.getObservationType() == null || ob.getObservationType().length() == 0)
    		return "ERROR: observationType cannot be null/empty";
    	
    	// A null map means this is the first reading seen from the device since startup, so the
    	// Patient must be resolved on the server.
    	Map<String, InformatCoreObservation> obMap = patientsObservations.get(ob.getDeviceID());
    	Patient thePatient = null;
    	if (obMap == null){
    		obMap = new HashMap<String, InformatCoreObservation>();
    		patientsObservations.put(ob.getDeviceID(), obMap);
    		// This runs before the observation type is checked, so an unknown type from a new
    		// device still registers the device and resolves its Patient.
    		thePatient = createNewFHIRPatient(ob.getDeviceID());
    		patientObMap.put(ob.getDeviceID(), thePatient);
    	}
    	else{
    		thePatient = patientObMap.get(ob.getDeviceID());
    	}

    	// Only the latest stored reading of the same type is kept, so duplicates are detected
    	// against that single reading.
    	InformatCoreObservation prevOb = obMap.get(ob.getObservationType());
    	InformatCoreObservation theOb = null;
    	if (ob.getObservationType().equals("health.pressure.systolic")){
    		theOb = new SystolicPressure(ob.getDeviceID(), ob.getLastUpdated(), ob.getValue());
    		// Readings are rejected only when their record time equals the stored one; an earlier,
    		// different timestamp is accepted and replaces the newer reading.
    		if (prevOb != null && prevOb.getRecordTime().equals(theOb.getRecordTime())){
    			return "ERROR: Observation with same date time stamp already exists";
    		}
    		else{
    			obMap.put(ob.getObservationType(), theOb);
    			InformatCoreObservation diasRef = obMap.get("health.pressure.diastolic");
    			// The systolic waits if no diastolic exists or the stored one was already posted;
    			// e.g. sys arrives (stored), dias arrives (panel posted, both flagged), next sys
    			// arrives and waits for a fresh dias.
    			if (diasRef == null|| diasRef.isPersistanceFlag())
    				return "SUCCESS: Observation stored successfully";
    			// The casts hold because these two type keys only ever receive SystolicPressure
    			// and DiastolicPressure objects.
    			createNewBloodObservation(thePatient, (DiastolicPressure) diasRef, (SystolicPressure) theOb, ob);
    		}
    	}    	
    	else if (ob.getObservationType().equals("health.pressure.diastolic")){
    		theOb = new DiastolicPressure(ob.getDeviceID(), ob.getLastUpdated(), ob.getValue());
    		if (prevOb != null && prevOb.getRecordTime().equals(theOb.getRecordTime())){
    			return "ERROR: Observation with same date time stamp already exists";
    		}
    		else{
    			// Stored before the partner check so that a later systolic can pair with this
    			// diastolic.
    			obMap.put(ob.getObservationType(), theOb);
    			InformatCoreObservation sysRef = obMap.get("health.pressure.systolic");
    			if (sysRef == null|| sysRef.isPersistanceFlag())
    				return "SUCCESS: Observation stored successfully";
    			createNewBloodObservation(thePatient, (DiastolicPressure) theOb, (SystolicPressure) sysRef, ob);
    		}
    	}
    	else if (ob.getObservationType().equals("health.bodyTemperature")){
    		theOb = new BodyTemperature(ob.getDeviceID(), ob.getLastUpdated(), ob.getValue());
    		if (prevOb != null && prevOb.getRecordTime().equals(theOb.getRecordTime())){
    			return "ERROR: Observation with same date time stamp already exists";
    		}
    		else{
    			obMap.put(ob.getObservationType(), theOb);
    			// The last argument sets rounding in createObservation: 2 keeps two decimal places
    			// for temperature.
    			createObservation(thePatient, theOb, ob, 2);
    		}
    	}
    	else if (ob.getObservationType().equals("health.electrodermalActivity")){
    		theOb = new ElectrodermalActivity(ob.getDeviceID(), ob.getLastUpdated(), ob.getValue());
    		if (prevOb != null && prevOb.getRecordTime().equals(theOb.getRecordTime())){
    			return "ERROR: Observation with same date time stamp already exists";
    		}
    		else{
    			obMap.put(ob.getObservationType(), theOb);
    			// A negative precision skips rounding and posts the value exactly as parsed.
    			createObservation(thePatient, theOb, ob, -1);
    		}
    	}
    	else if (ob.getObservationType().equals("health.pulseRate")){
    		theOb = new PulseRate(ob.getDeviceID(), ob.getLastUpdated(), ob.getValue());
    		if (prevOb != null && prevOb.getRecordTime().equals(theOb.getRecordTime())){
    			return "ERROR: Observation with same date time stamp already exists";
    		}
    		else{
    			obMap.put(ob.getObservationType(), theOb);
    			// Precision 0 posts an integer parsed with Long.parseLong, so a value like "72.5"
    			// throws NumberFormatException here.
    			createObservation(thePatient, theOb, ob, 0);
    		}
    	}
    	else if (ob.getObservationType().equals("health.pulseInterbeatInterval")){
    		theOb = new HeartRateVariability(ob.getDeviceID(), ob.getLastUpdated(), ob.getValue());
    		if (prevOb != null && prevOb.getRecordTime().equals(theOb.getRecordTime())){
    			return "ERROR: Observation with same date time stamp already exists";
    		}
    		else{
    			obMap.put(ob.getObservationType(), theOb);
    			createObservation(thePatient, theOb, ob, -1);
    		}
    	}
    	else if (ob.getObservationType().equals("mass")){
    		theOb = new BodyWeight(ob.getDeviceID(), ob.getLastUpdated(), ob.getValue());
    		if (prevOb != null && prevOb.getRecordTime().equals(theOb.getRecordTime())){
    			return "ERROR: Observation with same date time stamp already exists";
    		}
    		else{
    			obMap.put(ob.getObservationType(), theOb);
    			// Body weight is rounded to one decimal place, e.g. "70.46" becomes 70.5.
    			createObservation(thePatient, theOb, ob, 1);
    		}
    	}
    	else{
    		// By this point the device map and Patient may already have been created for a new
    		// device.
    		return "ERROR: Unknown observation type";
    	}
 
    	return "SUCCESS: Observation stored successfully";
    }

 
    /**
     * Shared DSTU2 context and client; every Patient search and every transaction goes to this one
     * fixed server base URL.
     */
    private static FhirContext ctx = FhirContext.forDstu2();
    private static String serverBase = "http://localhost:8090/hapi-fhir-jpaserver-example/baseDstu2";
    private static IGenericClient client = ctx.newRestfulGenericClient(serverBase);



    /**
     * Searches by identifier code (without a system) and returns the first match. Otherwise it
     * posts a conditional create and searches again, so the caller always gets the server's stored
     * copy, which carries the server-assigned ID.
     */
    private Patient createNewFHIRPatient(String deviceId){
   	 	Patient patient;

   	 	
   	 	//Check if a patient with this id already exists
   	 	Bundle response = client
   	 			.search()
   	 			.forResource(Patient.class)
   	 			.where(Patient.IDENTIFIER.exactly().code(deviceId))
   	 			.returnBundle(Bundle.class)
   	 			.execute();
   	 	
   	 	// When several Patients match, only the first entry is used.
   	 	if ((response.getEntry() != null) && (response.getEntry().size() != 0)){
   	   	 	Bundle.Entry res = response.getEntryFirstRep();
   	    	patient = (Patient) res.getResource();
   	    	return patient;
   	 	}


   	 	//The patient did not exist, and we have to create a new one
   	 	
        patient = new Patient();
        // The system/value pair set here is the same one used in the ifNoneExist condition below.
        patient.addIdentifier().setSystem("urn:system").setValue(deviceId);
   	 	// The random UUID is only a temporary ID used as the entry's fullUrl; the server assigns
   	 	// the real resource ID.
   	 	patient.setId(IdDt.newRandomUuid());
   	 	
   	    Bundle bundle = new Bundle();
   	    bundle.setType(BundleTypeEnum.TRANSACTION);

   	    // ifNoneExist makes the create conditional, so the server skips it when a Patient with
   	    // this identifier already appeared after the first search.
   	    bundle.addEntry()
   	           .setFullUrl(patient.getId().getValue())
   	           .setResource(patient)
   	           .getRequest()
   	           .setUrl("Patient")
   	           .setIfNoneExist("identifier=" + encodeQueryValue("urn:system|" + deviceId))
   	           .setMethod(HTTPVerbEnum.POST);

   	    // The transaction response is not read; the following search loads the stored Patient
   	    // instead.
   	    client
   	    		.transaction()
   	    		.withBundle(bundle)
   	    		.execute();
   	    
   	 	//Load the patient
   	 	response = client
   	 			.search()
   	 			.forResource(Patient.class)
   	 			.where(Patient.IDENTIFIER.exactly().code(deviceId))
   	 			.returnBundle(Bundle.class)
   	 			.execute();
   	 	
   	 	// The reloaded Patient's ID part is what the "Patient/<id>" subject references in posted
   	 	// observations use.
   	 	Bundle.Entry res = response.getEntryFirstRep();
   	 	patient = (Patient) res.getResource();   	    
 
   	    return patient;

   }

    /**
     * Encodes a search value for the query string, e.g. "urn:system|1234" becomes
     * "urn%3Asystem%7C1234". UTF-8 is always available, so the checked exception is only rethrown
     * unchecked.
     */
    private static String encodeQueryValue(String value){
    	try {
    		return URLEncoder.encode(value, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		throw new IllegalStateException(e);
    	}
    }


    
    /**
     * Posts one vital-signs Observation with LOINC and SNOMED codings taken from the entity and
     * the issued time taken from the request. digit > 0 rounds to that many decimals, 0 posts an
     * integer, and a negative value posts the parsed double unrounded.
     */
    private void createObservation(Patient patient, InformatCoreObservation theOb, InformatCoreObservedProperty ob, int digit){
    	// Only the ID part is used, so the reference resolves on the same server the Patient was
    	// loaded from.
    	String patientStr = "Patient/" + patient.getIdElement().getIdPart();
    	
    	Observation observation = new Observation();
    	
    	 // Status
    	 observation.setStatus(ObservationStatusEnum.FINAL);
    	 
    	 // Category
    	 observation
    	         .getCategory()
    	         .addCoding()
    	         .setSystem("http://hl7.org/fhir/observation-category")
    	         .setCode("vital-signs")
    	         .setDisplay("Vital Signs");
    	

    	 // Code
    	 observation
	         .getCode()
	         .addCoding()
	         .setSystem("http://loinc.org")
	         .setCode(theOb.getLoincCode())
	         .setDisplay(theOb.getLoincDisplay());

    	 // Code
    	 observation
	         .getCode()
	         .addCoding()
	         .setSystem("http://snomed.info/sct")
	         .setCode(theOb.getSnomedCode())
	         .setDisplay(theOb.getSnomedDisplay());

    	 // Issued
    	 observation.setIssued(new InstantDt(ob.getLastUpdated()));

    	 
    	 //Adjust decimals precision
    	 String str = theOb.getValue();
    	 // Setting the maximum below the pattern's two minimum fraction digits also lowers the
    	 // minimum, e.g. digit 1 formats "36.789" as "36.8".
    	 DecimalFormat df = new DecimalFormat("0.00");
    	 df.setMaximumFractionDigits(digit);
    	 // Parsing happens before the precision check, so a non-numeric value throws even when no
    	 // rounding is requested.
    	 Double value = Double.parseDouble(str);
    	 if (digit > 0)
    		 value = Double.parseDouble(df.format(Double.parseDouble(str)));
    	 
    	 
    	 //Value
    	 if (digit == 0){
    	     // The integer branch re-parses the raw string and does not use the value computed
    	     // above.
    	     observation
    	     .setValue(new QuantityDt()
	           .setValue(Long.parseLong(theOb.getValue()))
	           .setUnit(theOb.getUnit())
	           .setSystem("http://unitsofmeasure.org")
	           .setCode(theOb.getUnitOfMeasure()));
    		 
    	 }
    	 else{
    		 
    	     // Used for both positive and negative precision: a rounded value for positive, the
    	     // plain parsed double for negative.
    	     observation
    	     .setValue(new QuantityDt()
	           .setValue(value.doubleValue())
	           .setUnit(theOb.getUnit())
	           .setSystem("http://unitsofmeasure.org")
	           .setCode(theOb.getUnitOfMeasure()));    		 
    	 }
    	 
    	 // Subject
    		observation
    	         .setSubject(new ResourceReferenceDt(patientStr));
    		
    	 // Posting
    	 Bundle bundle = new Bundle();
    	 // Single-entry transaction that POSTs the Observation to the Observation endpoint.
    	 bundle.setType(BundleTypeEnum.TRANSACTION);

    	 bundle.addEntry()
    	        .setResource(observation)
    	        .getRequest()
    	        .setUrl("Observation")
    	        .setMethod(HTTPVerbEnum.POST);
    	 
    	 // A failure thrown here leaves storeIotData without a SUCCESS reply, although the reading
    	 // is already in the device map.
    	 client
    	    		.transaction()
    	    		.withBundle(bundle)
    	    		.execute();
    }
    
    /**
     * Combines one systolic and one diastolic reading into a blood pressure panel with two
     * components. Its issued time comes from the request that completed the pair, not from either
     * stored reading.
     */
    private void createNewBloodObservation(Patient patient, DiastolicPressure dias, SystolicPressure sys, InformatCoreObservedProperty prop){
    	String patientStr = "Patient/" + patient.getIdElement().getIdPart();
    	
    	Observation observation = new Observation();
    	
    	 // Status
    	 observation.setStatus(ObservationStatusEnum.FINAL);
    	 
    	 // Category
    	 observation
    	         .getCategory()
    	         .addCoding()
    	         .setSystem("http://hl7.org/fhir/observation-category")
    	         .setCode("vital-signs")
    	         .setDisplay("Vital Signs");
    	
    	 
    	 // Code
    	 observation
    	         .getCode()
    	         .addCoding()
    	         .setSystem("http://loinc.org")
    	         .setCode("35094-2")
    	         .setDisplay("Blood pressure panel");

    	 // Code
    	 observation
    	         .getCode()
    	         .addCoding()
    	         .setSystem("http://snomed.info/sct")
    	         .setCode("75367002")
    	         .setDisplay("BP - Blood Pressure");
    	 
    	 // Issued
    	 observation.setIssued(new InstantDt(prop.getLastUpdated()));

    	 // component sys
    	 Observation.Component sysComp = new Observation.Component();
    	 // Component codes come from the entity, while the display texts are fixed.
    	 sysComp
	         .getCode()
	         .addCoding()
	         .setSystem("http://loinc.org")
	         .setCode(sys.getLoincCode())
	         .setDisplay("Systolic blood pressure");
	     
	     sysComp
	         .getCode()
	         .addCoding()
	         .setSystem("http://snomed.info/sct")
	         .setCode(sys.getSnomedCode())
	         .setDisplay("Systolic blood pressure");
	     
	     // Values are parsed as integers, so a decimal pressure reading throws here, before
	     // anything is posted or flagged.
	     sysComp.setValue(new QuantityDt()
	           .setValue(Long.parseLong(sys.getValue()))
	           .setUnit(sys.getUnit())
	           .setSystem("http://unitsofmeasure.org")
	           .setCode("mm[Hg]")
	     );
	     
	     observation.addComponent(sysComp);

	     
	     // component dias
    	 Observation.Component diasComp = new Observation.Component();
    	 diasComp
	         .getCode()
	         .addCoding()
	         .setSystem("http://loinc.org")
	         .setCode(dias.getLoincCode())
	         .setDisplay("Diastolic blood pressure");
	     
    	 diasComp
	         .getCode()
	         .addCoding()
	         .setSystem("http://snomed.info/sct")
	         .setCode(dias.getSnomedCode())
	         .setDisplay("Diastolic blood pressure");
	     
	     // Like the systolic component, the unit text comes from the entity but the UCUM code is
	     // fixed.
	     diasComp.setValue(new QuantityDt()
	           .setValue(Long.parseLong(dias.getValue()))
	           .setUnit(dias.getUnit())
	           .setSystem("http://unitsofmeasure.org")
	           .setCode("mm[Hg]")
	     );
	     
	     observation.addComponent(diasComp);

    	 // Subject
    		observation
    	         .setSubject(new ResourceReferenceDt(patientStr));
    		
    	 // Posting
    	 Bundle bundle = new Bundle();
    	 bundle.setType(BundleTypeEnum.TRANSACTION);

    	 bundle.addEntry()
    	        .setResource(observation)
    	        .getRequest()
    	        .setUrl("Observation")
    	        .setMethod(HTTPVerbEnum.POST);
    	 
    	 client
    	    		.transaction()
    	    		.withBundle(bundle)
    	    		.execute();

    	 // Flags are set only after the post returns, marking both readings as consumed so each
    	 // side waits for a fresh partner. If the post throws, they stay unflagged and the next
    	 // pressure reading triggers a panel again.
    	 dias.setPersistanceFlag(true);
    	 sys.setPersistanceFlag(true);
    }

    
}
