/*
 * Lazily created singleton holding the signed-in web user; it is null until set, and setting null
 * clears it.
 */
package com.zaldevik.fx.app;

import com.zaldevik.fx.app.api.web.SignedInWebUser;

public class WebUserManager {
  private static WebUserManager instance = null;
  public static WebUserManager getInstance() {
    if (instance == null) {
      instance = new WebUserManager();
    }
    return instance;
  }

  private SignedInWebUser signedInWebUser = null;

  private WebUserManager(){
  }

  public SignedInWebUser getSignedInWebUser() {
    return signedInWebUser;
  }

  public void setSignedInWebUser(SignedInWebUser signedInWebUser) {
    this.signedInWebUser = signedInWebUser;
  }
}
