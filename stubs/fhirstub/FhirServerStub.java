/*
 * Stand-in for the HAPI FHIR JPA example server that InformatCoreController records readings on.
 * HAPI FHIR's own RestfulServer, in embedded Jetty at the controller's address, does the protocol;
 * this file keeps in memory just what the controller calls: Patient search by identifier, and
 * transactions that post Patients (honouring ifNoneExist) and Observations. Each stored resource
 * is printed as JSON. Start it with `mvn test-compile exec:java`.
 */
package fhirstub;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.model.api.IResource;
import ca.uhn.fhir.model.dstu2.resource.Bundle;
import ca.uhn.fhir.model.dstu2.resource.Observation;
import ca.uhn.fhir.model.dstu2.resource.Patient;
import ca.uhn.fhir.model.dstu2.valueset.BundleTypeEnum;
import ca.uhn.fhir.model.primitive.IdDt;
import ca.uhn.fhir.rest.annotation.RequiredParam;
import ca.uhn.fhir.rest.annotation.Search;
import ca.uhn.fhir.rest.annotation.Transaction;
import ca.uhn.fhir.rest.annotation.TransactionParam;
import ca.uhn.fhir.rest.param.TokenParam;
import ca.uhn.fhir.rest.server.IResourceProvider;
import ca.uhn.fhir.rest.server.RestfulServer;

import ch.qos.logback.classic.Level;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.LoggerFactory;

public class FhirServerStub {
    private static final FhirContext ctx = FhirContext.forDstu2();

    public static final List<Patient> patients = new CopyOnWriteArrayList<Patient>();

    public static final List<Observation> observations = new CopyOnWriteArrayList<Observation>();

    public static List<Patient> withIdentifier(TokenParam identifier) {
        return patients.stream()
                .filter(p -> p.getIdentifier().stream().anyMatch(i -> identifier.getValue().equals(i.getValue())
                        && (identifier.getSystem() == null || identifier.getSystem().equals(i.getSystem()))))
                .collect(Collectors.toList());
    }

    public static class Patients implements IResourceProvider {
        @Override
        public Class<Patient> getResourceType() {
            return Patient.class;
        }

        /**
         * Only search by identifier is offered here, where the HAPI FHIR JPA server answers
         * searches on many parameters.
         */
        @Search
        public List<Patient> search(@RequiredParam(name = Patient.SP_IDENTIFIER) TokenParam identifier) {
            return withIdentifier(identifier);
        }
    }

    public static class Transactions {
        private int lastId;

        @Transaction
        public synchronized Bundle transaction(@TransactionParam Bundle input) {
            Bundle answer = new Bundle().setType(BundleTypeEnum.TRANSACTION_RESPONSE);
            for (Bundle.Entry entry : input.getEntry()) {
                IResource resource = entry.getResource();
                String status = "201 Created";
                String ifNoneExist = entry.getRequest().getIfNoneExist();
                List<Patient> existing = List.of();
                // Only an ifNoneExist condition on identifier is honoured here; any other
                // condition is ignored and a new resource is always created, unlike the JPA
                // server, which evaluates any search parameter in a conditional create.
                if (ifNoneExist != null && ifNoneExist.startsWith("identifier=")) {
                    TokenParam identifier = new TokenParam();
                    identifier.setValueAsQueryToken(ctx, Patient.SP_IDENTIFIER, null,
                            URLDecoder.decode(ifNoneExist.substring("identifier=".length()), StandardCharsets.UTF_8));
                    existing = withIdentifier(identifier);
                }
                if (!existing.isEmpty()) {
                    resource = existing.get(0);
                    status = "200 OK";
                } else {
                    resource.setId(new IdDt(resource.getResourceName(), String.valueOf(++lastId)));
                    // Any resource that is not a Patient is cast to Observation here, whereas the
                    // JPA server stores every resource type.
                    if (resource instanceof Patient)
                        patients.add((Patient) resource);
                    else
                        observations.add((Observation) resource);
                    System.out.println(ctx.newJsonParser().setPrettyPrint(true).encodeResourceToString(resource));
                }
                answer.addEntry().getResponse().setStatus(status).setLocation(resource.getId().getValue());
            }
            return answer;
        }
    }

    public static Server start(int port) throws Exception {
        RestfulServer fhir = new RestfulServer(ctx);
        fhir.setResourceProviders(new Patients());
        fhir.setPlainProviders(new Transactions());
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/hapi-fhir-jpaserver-example");
        context.addServlet(new ServletHolder(fhir), "/baseDstu2/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        start(8090).join();
    }
}
