/*
 * Stand-in for the server's annotation com.inet.annotations.JsonData: marks a class that is transferred as JSON data.
 */
package com.inet.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose fields are read and written as JSON.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface JsonData {
}
