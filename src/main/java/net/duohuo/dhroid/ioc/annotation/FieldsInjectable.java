package net.duohuo.dhroid.ioc.annotation;

/**
 * Told by Ioc when the @Inject fields of an object it made are filled.
 */
public interface FieldsInjectable {
	void injected();
}
