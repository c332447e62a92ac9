package br.com.pelveria.example;

import br.com.pelveria.core.model.MultiTenant;
import br.com.pelveria.core.model.User;
import br.com.pelveria.core.model.UserInformation;

import javax.enterprise.context.RequestScoped;
import javax.inject.Named;

/**
 * O exemplo: um login de mentira. Não confere nada: guarda na sessão o usuário e o tenant informados.
 */
@Named
@RequestScoped
public class SignInController {

	/**
	 * The defaults, user 10 and tenant 1, match the tenant-1 orders created by ExampleStartup.
	 */
	private Long userId = 10L;
	private Long tenant = 1L;

	public String signIn() {
		UserInformation.getInstance().set(new User(userId));
		MultiTenant.getInstance().set(tenant);
		// faces-redirect=true makes the browser load tasks in a new request rather than a forward.
		return "tasks?faces-redirect=true";
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getTenant() {
		return tenant;
	}

	public void setTenant(Long tenant) {
		this.tenant = tenant;
	}
}
