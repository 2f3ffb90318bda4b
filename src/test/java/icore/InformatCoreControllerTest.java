package icore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import ca.uhn.fhir.model.dstu2.composite.QuantityDt;
import ca.uhn.fhir.model.dstu2.resource.Observation;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.rest.param.TokenParam;

import fhirstub.FhirServerStub;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Posts readings through the controller, with the FHIR server stand-in on the controller's
 * address, and checks what the stand-in stored. The controller keeps its maps in static fields,
 * so each test uses its own device IDs.
 */
@SpringBootTest
@AutoConfigureMockMvc
class InformatCoreControllerTest {
    /**
     * Every store assertion compares the whole response body with this text, so any change to the
     * controller's wording breaks them.
     */
    private static final String OK = "SUCCESS: Observation stored successfully";
    /**
     * T1 is reused by several devices and several types without rejection, which shows the
     * duplicate-timestamp check is keyed on device and type, not on time alone.
     */
    private static final String T1 = "2016-05-18T10:00:00+02:00";
    private static final String T2 = "2016-05-18T11:00:00+02:00";

    private static Server fhirServer;

    @Autowired
    private MockMvc mvc;

    @BeforeAll
    static void startFhirServer() throws Exception {
        // Port 8090 must be the one the controller posts its transactions to.
        fhirServer = FhirServerStub.start(8090);
    }

    @AfterAll
    static void stopFhirServer() throws Exception {
        fhirServer.stop();
    }

    /**
     * Returns the body whatever the HTTP status, so tests check only the text.
     */
    private String store(String json) throws Exception {
        return mvc.perform(post("/storeIotData").contentType(MediaType.APPLICATION_JSON).content(json))
                .andReturn().getResponse().getContentAsString();
    }

    /**
     * Values are pasted into the JSON unescaped, so they must not contain quotes or backslashes.
     */
    private String store(String deviceID, String observationType, String lastUpdated, String value) throws Exception {
        return store(String.format("{\"deviceID\":\"%s\",\"observationType\":\"%s\",\"lastUpdated\":\"%s\",\"value\":\"%s\"}",
                deviceID, observationType, lastUpdated, value));
    }

    private static Patient patientOf(String deviceID) {
        // Exactly one match proves the controller found or created a single Patient for the device
        // rather than one per reading.
        List<Patient> found = FhirServerStub.withIdentifier(new TokenParam("urn:system", deviceID));
        assertEquals(1, found.size(), deviceID);
        return found.get(0);
    }

    private static List<Observation> observationsOf(String deviceID) {
        // getIdPart drops the type, so "Patient/3" gives "3", which is compared with the id part
        // of each Observation's subject.
        String patientId = patientOf(deviceID).getId().getIdPart();
        return FhirServerStub.observations.stream()
                .filter(o -> patientId.equals(o.getSubject().getReference().getIdPart()))
                .collect(Collectors.toList());
    }

    private static void assertQuantity(String expected, Object quantity) {
        // compareTo ignores scale where BigDecimal.equals does not, so "72" matches 72.0.
        assertEquals(0, new BigDecimal(expected).compareTo(((QuantityDt) quantity).getValue()), expected);
    }

    @Test
    void sampleJSONAnswersTheSampleDevice() throws Exception {
        mvc.perform(get("/sampleJSON")).andExpect(jsonPath("$.deviceID").value("1234234"));
    }

    @Test
    void findsOrCreatesOnePatientPerDevice() throws Exception {
        Patient known = new Patient();
        known.addIdentifier().setSystem("urn:system").setValue("known");
        known.setId("Patient/known");
        FhirServerStub.patients.add(known);

        assertEquals(OK, store("first", "mass", T1, "70"));
        assertEquals(OK, store("first", "mass", T2, "71"));
        assertEquals(OK, store("second", "mass", T1, "80"));
        assertEquals(OK, store("known", "mass", T1, "90"));

        assertEquals(2, observationsOf("first").size());
        assertEquals(1, observationsOf("second").size());
        assertEquals(1, observationsOf("known").size());
        assertEquals("known", patientOf("known").getId().getIdPart());
    }

    @Test
    void storesEachSingleValueReading() throws Exception {
        // type, value posted, LOINC, SNOMED, unit code, value stored
        String[][] readings = {
                {"health.bodyTemperature", "36.567", "8310-5", "386725007", "Cel", "36.57"},
                {"mass", "70.26", "29463-7", "27113001", "kg", "70.3"},
                {"health.pulseRate", "72", "8867-4", "78564009", "/min", "72"},
                {"health.electrodermalActivity", "0.123456", "72284-3", "64501009", "µS", "0.123456"},
                {"health.pulseInterbeatInterval", "0.8123", "80404-7", "250920007", "s", "0.8123"}};
        // Five types share one device and timestamp and all succeed.
        for (String[] reading : readings)
            assertEquals(OK, store("single", reading[0], T1, reading[1]));

        List<Observation> stored = observationsOf("single");
        assertEquals(readings.length, stored.size());
        for (int i = 0; i < readings.length; i++) {
            Observation observation = stored.get(i);
            // LOINC is expected as the first coding and SNOMED as the second.
            assertEquals(readings[i][2], observation.getCode().getCoding().get(0).getCode());
            assertEquals(readings[i][3], observation.getCode().getCoding().get(1).getCode());
            assertEquals(readings[i][4], ((QuantityDt) observation.getValue()).getCode());
            // The stored value is checked after the controller's rounding: 36.567 becomes 36.57
            // and 70.26 becomes 70.3, while 72 and 0.123456 stay as posted.
            assertQuantity(readings[i][5], observation.getValue());
        }
    }

    @Test
    void postsOneBloodPressurePanelPerSystolicDiastolicPair() throws Exception {
        // type, hour, value, panels stored after it
        String[][] readings = {
                {"systolic", "10", "120", "0"}, {"diastolic", "10", "80", "1"},
                {"systolic", "11", "125", "1"}, {"diastolic", "11", "85", "2"},
                {"diastolic", "12", "90", "2"}, {"systolic", "12", "130", "3"}};
        for (String[] reading : readings) {
            assertEquals(OK, store("bp", "health.pressure." + reading[0], "2016-05-18T" + reading[1] + ":00:00+02:00", reading[2]));
            // A lone systolic or diastolic stores nothing; the matching half at the same hour
            // stores one panel, so the count goes 0, 1, 1, 2, 2, 3, and hour 12 shows that order
            // of arrival does not matter.
            assertEquals(Integer.parseInt(reading[3]), observationsOf("bp").size(), reading[0] + " " + reading[1]);
        }

        List<Observation> panels = observationsOf("bp");
        String[][] pairs = {{"120", "80"}, {"125", "85"}, {"130", "90"}};
        for (int i = 0; i < pairs.length; i++) {
            Observation panel = panels.get(i);
            // Systolic is expected as the first component and diastolic as the second, including
            // hour 12, where diastolic arrived first.
            assertEquals("35094-2", panel.getCode().getCoding().get(0).getCode());
            assertEquals("8480-6", panel.getComponent().get(0).getCode().getCoding().get(0).getCode());
            assertQuantity(pairs[i][0], panel.getComponent().get(0).getValue());
            assertEquals("8462-4", panel.getComponent().get(1).getCode().getCoding().get(0).getCode());
            assertQuantity(pairs[i][1], panel.getComponent().get(1).getValue());
        }
    }

    @Test
    void rejectsBadReadings() throws Exception {
        String noDevice = "ERROR: deviceID cannot be null/empty";
        // A missing deviceID and an empty one give the same error.
        assertEquals(noDevice, store("{\"observationType\":\"mass\"}"));
        assertEquals(noDevice, store("{\"deviceID\":\"\",\"observationType\":\"mass\"}"));
        assertEquals("ERROR: observationType cannot be null/empty",
                store("{\"deviceID\":\"d0\",\"observationType\":\"\"}"));

        assertEquals(OK, store("rejected", "health.pulseRate", T1, "70"));
        // A repeat of device, type and timestamp is refused even with a different value.
        assertEquals("ERROR: Observation with same date time stamp already exists",
                store("rejected", "health.pulseRate", T1, "71"));
        assertEquals("ERROR: Unknown observation type", store("rejected", "health.unknown", T2, "1"));
        // Only the first pulse reading was stored; the duplicate and the unknown type added
        // nothing.
        assertEquals(1, observationsOf("rejected").size());
    }
}
