package br.com.pelveria.example;

import org.camunda.bpm.engine.rest.impl.CamundaRestResources;
import org.glassfish.jersey.CommonProperties;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * O exemplo: a API REST do engine (engine-rest) no Jersey, só com o Jackson do Camunda.
 */
public class EngineRestApplication extends ResourceConfig {

	public EngineRestApplication() {
		registerClasses(CamundaRestResources.getResourceClasses());
		registerClasses(CamundaRestResources.getConfigurationClasses());
		// With auto-discovery off, Jersey uses only the classes registered above. The next
		// property picks the JSON feature by name.
		property(CommonProperties.FEATURE_AUTO_DISCOVERY_DISABLE_SERVER, true);
		property("jersey.config.server.jsonFeature", "JacksonFeature");
	}
}
