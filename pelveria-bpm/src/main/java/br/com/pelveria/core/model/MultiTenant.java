package br.com.pelveria.core.model;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.spi.CDI;

/**
 * O tenant da sessão. Quem faz o login o preenche com set.
 */
@SessionScoped
public class MultiTenant implements Serializable {

	/**
	 * Null until set is called, so readers must handle a missing tenant.
	 */
	private Long tenant;

	public static MultiTenant getInstance() {
		return CDI.current().select(MultiTenant.class).get();
	}

	public Long get() {
		return tenant;
	}

	public void set(Long tenant) {
		this.tenant = tenant;
	}
}
