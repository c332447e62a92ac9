package br.com.pelveria.example;

import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.camunda.bpm.container.RuntimeContainerDelegate;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.spin.plugin.impl.SpinProcessEnginePlugin;

/**
 * O exemplo: a parte do host. Sobe o engine Camunda em H2 na memória, o registra no container (para os
 * produtores CDI do camunda-engine-cdi e a API REST), publica o pedido.bpmn e inicia alguns pedidos dos
 * tenants 1 e 2.
 */
public class ExampleStartup implements ServletContextListener {

	private ProcessEngine engine;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		// The cast is needed to reach getProcessEnginePlugins, which the base configuration type
		// lacks. DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is
		// open, and no job executor runs.
		ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngineConfiguration
				.createStandaloneInMemProcessEngineConfiguration()
				.setJdbcUrl("jdbc:h2:mem:exemplo;DB_CLOSE_DELAY=-1")
				.setJobExecutorActivate(false);
		// The plugin must be in the list before buildProcessEngine, or Spin is not applied to the
		// engine.
		configuration.getProcessEnginePlugins().add(new SpinProcessEnginePlugin());
		engine = configuration.buildProcessEngine();
		// Registering makes this engine available from the container to the CDI producers and the
		// REST resources.
		RuntimeContainerDelegate.INSTANCE.get().registerProcessEngine(engine);
		engine.getRepositoryService().createDeployment().addClasspathResource("pedido.bpmn").deploy();
		RuntimeService runtime = engine.getRuntimeService();
		// Each row is business key, tenant and cliente. The tenant is stored as the string
		// variable idMultiTenant, which the task filters match as idMultiTenant_eq_<tenant>.
		// Tenant 1 gets PED-1 to PED-3, and tenant 2 gets only PED-4.
		String[][] pedidos = {{"PED-1", "1", "Ana"}, {"PED-2", "1", "Bruno"}, {"PED-3", "1", "Carla"}, {"PED-4", "2", "Davi"}};
		for (String[] pedido : pedidos) {
			runtime.startProcessInstanceByKey("pedido", pedido[0], Map.of("idMultiTenant", pedido[1], "cliente", pedido[2]));
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// The engine is unregistered before it is closed, so the container does not hand out a
		// closed engine.
		RuntimeContainerDelegate.INSTANCE.get().unregisterProcessEngine(engine);
		engine.close();
	}
}
