package br.com.pelveria.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.enterprise.inject.Stereotype;
import javax.faces.view.ViewScoped;
import javax.inject.Named;

/**
 * Estereótipo das telas: bean nomeado que vive enquanto a view JSF estiver aberta.
 */
@Stereotype
@Named
@ViewScoped
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PelveRiaViewScoped {
}
