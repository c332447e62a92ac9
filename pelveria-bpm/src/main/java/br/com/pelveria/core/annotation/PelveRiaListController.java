package br.com.pelveria.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuração de uma tela de lista.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PelveRiaListController {

	/**
	 * Se a pesquisa roda ao criar a tela.
	 */
	boolean searchAllPosConstruct() default true;
}
