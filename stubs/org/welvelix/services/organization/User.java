// Stand-in for the welvelix platform, the host that loads this plug-in: not its real code.
package org.welvelix.services.organization;

public class User {
  private final String  userName;
  private String  password;
  private String  firstName;
  private String  lastName;
  private String  email;
  private boolean enabled = true;

  public User(String userName) {
    this.userName = userName;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  /** "first last", as no display name is set. */
  public String getDisplayName() {
    return firstName + " " + lastName;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
