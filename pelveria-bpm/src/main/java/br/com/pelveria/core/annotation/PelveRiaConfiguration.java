package br.com.pelveria.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configuração de uma classe do modelo.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PelveRiaConfiguration {

	/**
	 * Se a pesquisa da classe é gerada.
	 */
	boolean generateSearch() default true;
}
