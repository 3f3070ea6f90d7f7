package com.cydalia.base;

/**
 * CLASS - comment to create meta info in XML-file
 * doku/dgen: ## Der FoxCore-Benutzer
 * doku/dgen: mit diesem konfiguriert man den/die Benutzer des FoxCore-Systems
 * doku/dgen: ::info::doku
 */
public class User extends AbstractUser {

  /**
   * When no visible user name is set, the object's name is used so the field is never empty after
   * init.
   */
  public void init() {
    String user = getPropertyUser();
    // Set user in visible value to loginname
    if (user == null || user.isEmpty()) {
      setProperty("user", getName());
    }
  }

  @Override
  public void onPropertyUser(String loginname) {
  }

  @Override
  public void onPropertyPwd(String password) {
    // no implementation
  }

  @Override
  public void onPropertyPermission(int permissionEnum) {
    // no implementation
  }

  @Override
  public void onPropertyVisu(String visu) {
    // no implementation
  }

  @Override
  public void onPropertyUnittemp(int unittempEnum) {
    // no implementation
  }

  @Override
  public void onPropertyUnitspeed(int unitspeedEnum) {
    // no implementation
  }

}
