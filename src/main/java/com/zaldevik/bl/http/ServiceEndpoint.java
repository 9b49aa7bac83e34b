/*
 * Method annotation that names the HTTP verb for a service method; runtime retention lets it be
 * read through reflection.
 */
package com.zaldevik.bl.http;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ServiceEndpoint {
    HttpMethod value();
}
