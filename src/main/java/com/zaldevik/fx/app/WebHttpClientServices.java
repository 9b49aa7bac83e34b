/*
 * Holds a fixed HTTPS base address, an enabled flag and a signed-in web user field. Its lookup of
 * the restaurant database name returns null.
 */
package com.zaldevik.fx.app;

import com.zaldevik.fx.app.api.exceptions.WebServiceException;
import com.zaldevik.fx.app.api.web.RestaurantDatabaseName;
import com.zaldevik.fx.app.api.web.SignedInWebUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHttpClientServices {
  private static final Logger log = LoggerFactory.getLogger(WebHttpClientServices.class);

  private static final boolean enabled = true;

  private static final String HTTPS_URL = "https://secure.register-host.example:443/";

  private SignedInWebUser signedInUser;

  public RestaurantDatabaseName getRestaurantDatabaseName() throws WebServiceException {
      return null;

  }
}
