package net.duohuo.dhroid.ioc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field receives the view with this id (looked up inside the view of field inView when given),
 * or the inflated layout. click names a method m(View) or m() of the target, itemClick a method
 * m(AdapterView, View, int, long).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
	int id() default -1;

	int layout() default 0;

	String click() default "";

	String itemClick() default "";

	String inView() default "";
}
