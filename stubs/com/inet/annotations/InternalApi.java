/*
 * Stand-in for the server's annotation com.inet.annotations.InternalApi: marks an API that is meant for the server's
 * own plugins.
 */
package com.inet.annotations;

import java.lang.annotation.Documented;

/**
 * Marks an internal API.
 */
@Documented
public @interface InternalApi {
}
