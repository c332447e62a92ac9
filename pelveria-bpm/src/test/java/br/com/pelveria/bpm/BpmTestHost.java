/*
 * Prepares each test in a fixed order. The static @BeforeAll startHost builds the shared engine
 * and HTTP server once and deploys "pedido". Weld builds a container from the weld field for each
 * test, and @BeforeEach signIn installs a mock request, response and FacesContext and signs in
 * under a new tenant. @AfterEach deleteInstances removes the running instances, and subclasses add
 * beans through beans() and drive the code with start, view, taskId, ids and messages.
 */
package br.com.pelveria.bpm;

import br.com.pelveria.bpm.bean.TaskBean;
import br.com.pelveria.bpm.repository.BpmRepository;
import br.com.pelveria.bpm.service.BpmService;
import br.com.pelveria.core.cdi.GlobalInformation;
import br.com.pelveria.core.crud.search.Search;
import br.com.pelveria.core.model.MultiTenant;
import br.com.pelveria.core.model.User;
import br.com.pelveria.core.model.UserInformation;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.enterprise.context.RequestScoped;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.spi.Unmanaged;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;

import org.apache.myfaces.test.mock.MockExternalContext22;
import org.apache.myfaces.test.mock.MockFacesContext22;
import org.apache.myfaces.test.mock.MockHttpServletRequest;
import org.apache.myfaces.test.mock.MockHttpServletResponse;
import org.apache.myfaces.test.mock.MockHttpSession;
import org.apache.myfaces.test.mock.MockServletContext;
import org.camunda.bpm.container.RuntimeContainerDelegate;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.cdi.impl.ProcessEngineServicesProducer;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.camunda.bpm.engine.rest.impl.CamundaRestResources;
import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.spin.plugin.impl.SpinProcessEnginePlugin;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.CommonProperties;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.jboss.weld.junit5.EnableWeld;
import org.jboss.weld.junit5.WeldInitiator;
import org.jboss.weld.junit5.WeldSetup;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * The host that a test stands in for: a real Camunda engine on H2 in memory, registered in the
 * runtime container, its REST API on Grizzly at 127.0.0.1, the CDI beans in Weld and a mock
 * FacesContext. Each test signs in user 10 under a tenant of its own.
 */
@EnableWeld
public abstract class BpmTestHost {

	/**
	 * The user id as text, as the engine stores assignees; signIn parses it into the Long of User.
	 */
	public static final String USER = "10";
	/**
	 * Static, so ids keep rising across every test class in the JVM: the first signIn gets 101,
	 * the next 102, and no two tests share a tenant.
	 */
	private static final AtomicLong TENANTS = new AtomicLong(100);
	/**
	 * One engine for the whole JVM; null until the first startHost.
	 */
	private static ProcessEngine engine;

	/**
	 * The library's beans plus the subclass's beans(), with request, session and view scopes
	 * active so the session-scoped beans resolve without a servlet container. This initializer
	 * calls beans() before subclass fields are set, so overrides must return constants, not
	 * instance fields.
	 */
	@WeldSetup
	public WeldInitiator weld = WeldInitiator.from(Stream.concat(Stream.of(ProcessEngineServicesProducer.class,
			BpmService.class, BpmRepository.class, GlobalInformation.class, UserInformation.class, MultiTenant.class,
			Search.class), Stream.of(beans())).toArray(Class[]::new))
			.activate(RequestScoped.class, SessionScoped.class, ViewScoped.class).build();

	/**
	 * Tests add request parameters here and, after a redirect, read the Location header from
	 * response.
	 */
	protected MockHttpServletRequest request;
	protected MockHttpServletResponse response;
	/**
	 * Set by signIn; start stores it in text form as the idMultiTenant variable.
	 */
	protected Long tenant;

	/**
	 * The test's own beans, beside the library's.
	 */
	protected Class<?>[] beans() {
		return new Class<?>[0];
	}

	@BeforeAll
	public static synchronized void startHost() throws IOException {
		// Every subclass's @BeforeAll calls this; the synchronized null check lets only the first
		// call build anything.
		if (engine != null) {
			return;
		}
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections; with the job
		// executor off, no jobs run in the background and tests move the engine only by explicit
		// calls.
		ProcessEngineConfigurationImpl configuration = (ProcessEngineConfigurationImpl) ProcessEngineConfiguration
				.createStandaloneInMemProcessEngineConfiguration()
				.setJdbcUrl("jdbc:h2:mem:bpm;DB_CLOSE_DELAY=-1")
				.setJobExecutorActivate(false);
		// Plugins are applied during buildProcessEngine, so the Spin plugin must be added before
		// it.
		configuration.getProcessEnginePlugins().add(new SpinProcessEnginePlugin());
		engine = configuration.buildProcessEngine();
		// Registering puts the engine in the runtime container, where lookups that are not handed
		// this instance can find it.
		RuntimeContainerDelegate.INSTANCE.get().registerProcessEngine(engine);
		int port;
		// Port 0 lets the OS choose a free port; the socket closes at once so Grizzly can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port + "/engine-rest";
		// Published as the system property CAMUNDA.URL.SERVIDOR for code that needs the REST API's
		// address.
		System.setProperty("CAMUNDA.URL.SERVIDOR", url);
		// With Jersey auto discovery off, only the Camunda REST resource and configuration classes
		// are served.
		GrizzlyHttpServerFactory.createHttpServer(URI.create(url), new ResourceConfig()
				.registerClasses(CamundaRestResources.getResourceClasses())
				.registerClasses(CamundaRestResources.getConfigurationClasses())
				.property(CommonProperties.FEATURE_AUTO_DISCOVERY_DISABLE_SERVER, true)
				.property("jersey.config.server.jsonFeature", "JacksonFeature"));
		// The shared process: "analisar" for candidate group vendas, whose name holds a line
		// break, then "aprovar" with the form key aprovar.xhtml.
		deploy(Bpmn.createExecutableProcess("pedido").camundaHistoryTimeToLive(1)
				.startEvent()
				.userTask("analisar").name("Analisar\npedido").camundaCandidateGroups("vendas")
				.userTask("aprovar").name("Aprovar").camundaFormKey("aprovar.xhtml")
				.endEvent().done());
	}

	public static ProcessEngine engine() {
		return engine;
	}

	/**
	 * The resource is named after the first process id, e.g. "pedido.bpmn", and the deployment id
	 * is returned; a model without a process makes next() throw NoSuchElementException.
	 */
	public static String deploy(BpmnModelInstance model) {
		return engine.getRepositoryService().createDeployment()
				.addModelInstance(model.getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class)
						.iterator().next().getId() + ".bpmn", model)
				.deploy().getId();
	}

	@BeforeEach
	public void signIn() {
		// Each signIn creates a fresh request and session, so tests call it mid-test to start
		// over.
		request = new MockHttpServletRequest(new MockHttpSession());
		response = new MockHttpServletResponse();
		// The mock context registers itself as the thread's current FacesContext, so the result
		// need not be kept.
		new MockFacesContext22(new MockExternalContext22(new MockServletContext(), request, response));
		tenant = TENANTS.incrementAndGet();
		// User 10 and the new tenant go into the session-scoped beans that the code under test
		// reads.
		UserInformation.getInstance().set(new User(Long.valueOf(USER)));
		MultiTenant.getInstance().set(tenant);
	}

	@AfterEach
	public void deleteInstances() {
		// Deletes every running instance of any tenant, with reason "teste", so tasks from one
		// test never reach another's lists.
		engine.getRuntimeService().createProcessInstanceQuery().list()
				.forEach(p -> engine.getRuntimeService().deleteProcessInstance(p.getId(), "teste"));
	}

	/**
	 * Starts an instance of the key in this test's tenant.
	 */
	protected ProcessInstance start(String key, String businessKey, Object... variables) {
		// Extra variables come as name/value pairs, e.g. ("cor", "azul") adds cor=azul; an odd
		// count throws ArrayIndexOutOfBoundsException and a non-String name ClassCastException.
		Map<String, Object> map = new HashMap<>();
		// Put first, so a pair named idMultiTenant would override it.
		map.put("idMultiTenant", tenant.toString());
		for (int i = 0; i < variables.length; i += 2) {
			map.put((String) variables[i], variables[i + 1]);
		}
		return engine.getRuntimeService().startProcessInstanceByKey(key, businessKey, map);
	}

	/**
	 * A new view of a screen, made by CDI (injection and @PostConstruct).
	 */
	public static <T> T view(Class<T> type) {
		// The instance is built outside any scope, injected and post-constructed but never
		// destroyed; each call gives a new screen, as a fresh page view would.
		return new Unmanaged<>(type).newInstance().produce().inject().postConstruct().get();
	}

	/**
	 * The ids of the tasks, in their order.
	 */
	public static List<String> ids(List<TaskBean> tasks) {
		return tasks.stream().map(TaskBean::getId).collect(Collectors.toList());
	}

	/**
	 * The summaries of the messages added to this request's FacesContext, joined by "|".
	 */
	public static String messages() {
		// Only summaries, e.g. two messages give "A|B"; no message gives "".
		return FacesContext.getCurrentInstance().getMessageList().stream().map(m -> m.getSummary())
				.collect(Collectors.joining("|"));
	}

	/**
	 * The open task of the instance.
	 */
	protected String taskId(ProcessInstance instance) {
		// singleResult throws when the instance has more than one open task; with none it returns
		// null and getId throws NullPointerException.
		return engine.getTaskService().createTaskQuery().processInstanceId(instance.getId()).singleResult().getId();
	}
}
