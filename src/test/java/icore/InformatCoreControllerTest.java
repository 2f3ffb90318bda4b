package icore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class InformatCoreControllerTest {

    @Autowired
    private MockMvc mvc;

    private String store(String json) throws Exception {
        return mvc.perform(post("/storeIotData").contentType(MediaType.APPLICATION_JSON).content(json))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void sampleJSONAnswersTheSampleDevice() throws Exception {
        mvc.perform(get("/sampleJSON")).andExpect(jsonPath("$.deviceID").value("1234234"));
    }

    @Test
    void rejectsReadingsWithoutDeviceOrType() throws Exception {
        String noDevice = "ERROR: deviceID cannot be null/empty";
        assertEquals(noDevice, store("{\"observationType\":\"mass\"}"));
        assertEquals(noDevice, store("{\"deviceID\":\"\",\"observationType\":\"mass\"}"));
        assertEquals("ERROR: observationType cannot be null/empty",
                store("{\"deviceID\":\"d0\",\"observationType\":\"\"}"));
    }
}
