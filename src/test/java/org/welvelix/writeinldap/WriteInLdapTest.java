/*
 * Runs the write-in-LDAP behaviour end to end against an UnboundID in-memory directory, which
 * starts fresh before each test on a free loopback port. System properties point the platform at
 * that directory. Platform.start then builds a container whose OrganizationService calls the
 * configured listeners on saveUser and setUserEnabled. Assertions read the resulting entries
 * straight from the in-memory server. The properties are the state the tests share, so they must
 * be set before start, which resolves them while loading, and stopDirectory clears them after each
 * test.
 */
package org.welvelix.writeinldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.welvelix.commons.api.settings.ExoFeatureService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.Platform;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.externalstore.IDMExternalStoreImportService;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.writeinldap.services.ActiveDirectoryService;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.sdk.Entry;

class WriteInLdapTest {
  /**
   * Parent DN of every user entry checked: the tests expect cn=<first name> for type ldap and
   * cn=<first name> Doe for type ad.
   */
  private static final String USERS = "ou=users,dc=company,dc=org";

  /**
   * Passed as the default group through exo.ldap.users.default.groups; the first test expects a
   * new user's DN among its member values.
   */
  private static final String STAFF = "cn=staff,ou=groups,dc=company,dc=org";

  private InMemoryDirectoryServer server;

  /**
   * Container of the latest start call, kept so a test can reach components of that same
   * container, such as its IdentityManager.
   */
  private ExoContainer container;

  @BeforeEach
  void startDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=company,dc=org");
    // A null schema turns off UnboundID schema checking, so an entry may carry samAccountName,
    // unicodePwd or userAccountControl beside inetOrgPerson.
    config.setSchema(null);
    // Extra bind DN kept outside the imported data; its password matches the
    // exo.ldap.admin.password value set below.
    config.addAdditionalBindCredentials("cn=admin", "secret");
    // With a null primary encoder, clear passwords are stored as sent, and the salted SHA-1
    // encoder only checks {SSHA} values at bind time, so an {SSHA} value must arrive already
    // encoded.
    config.setPasswordEncoders(null, new SaltedMessageDigestInMemoryPasswordEncoder("{SSHA}",
        Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("SHA-1"), 8, true, true));
    // Port 0 lets the system choose a free port, read back with getListenPort once listening.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    server = new InMemoryDirectoryServer(config);
    // true clears the directory before importing, so every test starts from the same entries.
    server.importFromLDIF(true, "stubs/directory.ldif");
    server.startListening();
    System.setProperty("exo.ldap.url", "ldap://localhost:" + server.getListenPort());
    System.setProperty("exo.ldap.admin.password", "secret");
    System.setProperty("exo.ldap.users.default.groups", STAFF);
  }

  @AfterEach
  void stopDirectory() {
    // true also closes open client connections.
    server.shutDown(true);
    // System properties outlive a test, so every one a test may set is cleared here; otherwise a
    // type, feature switch or mapping would leak into the next test.
    List.of("exo.ldap.type", "exo.ldap.url", "exo.ldap.admin.password", "exo.ldap.users.default.groups",
            "exo.feature.write-in-ldap.enabled", "exo.ldap.users.attributes.lastName.mapping").forEach(System::clearProperty);
  }

  /**
   * Builds a new container on each call; a null type leaves exo.ldap.type as it is, normally
   * unset.
   */
  private OrganizationService start(String ldapType) throws Exception {
    if (ldapType != null) {
      System.setProperty("exo.ldap.type", ldapType);
    }
    container = Platform.start();
    return (OrganizationService) container.getComponentInstanceOfType(OrganizationService.class);
  }

  /**
   * Every user gets last name Doe, so the AD entries expected are cn=<first> Doe, matching
   * User.getDisplayName.
   */
  private static User user(String userName, String firstName, String email, String password) {
    User user = new User(userName);
    user.setFirstName(firstName);
    user.setLastName("Doe");
    user.setEmail(email);
    user.setPassword(password);
    return user;
  }

  @Test
  void ldapSaveAddsTheMissingUserThenReplacesMailThenRenames() throws Exception {
    OrganizationService organizationService = start("ldap");
    organizationService.saveUser(user("jdoe", "John", "jdoe@company.org", "s3cret"), false);
    Entry entry = server.getEntry("cn=John," + USERS);
    assertTrue(entry.hasAttributeValue("objectClass", "inetOrgPerson"));
    assertEquals("jdoe", entry.getAttributeValue("uid"));
    assertEquals("John", entry.getAttributeValue("cn"));
    assertEquals("Doe", entry.getAttributeValue("sn"));
    assertEquals("jdoe@company.org", entry.getAttributeValue("mail"));
    // Only the prefix is checked, since the random salt changes the stored value on each write.
    assertTrue(entry.getAttributeValue("userPassword").startsWith("{SSHA}"));
    // Throws unless the stored {SSHA} value verifies against s3cret, so this proves the right
    // password was hashed.
    server.getConnection().bind("cn=John," + USERS, "s3cret");
    assertTrue(server.getEntry(STAFF).hasAttributeValue("member", "cn=John," + USERS));

    // A null password still updates an existing entry, unlike a missing entry, where the
    // skipped-writes test expects nothing.
    organizationService.saveUser(user("jdoe", "John", "john.doe@company.org", null), false);
    assertEquals("john.doe@company.org", server.getEntry("cn=John," + USERS).getAttributeValue("mail"));

    // A new first name changes the cn, so the entry is expected to move: the old DN is gone and
    // cn=Jack holds the user.
    organizationService.saveUser(user("jdoe", "Jack", "john.doe@company.org", null), false);
    assertNull(server.getEntry("cn=John," + USERS));
    assertEquals("Jack", server.getEntry("cn=Jack," + USERS).getAttributeValue("cn"));
  }

  @Test
  void adSaveAddsTheUserThenDisableAndEnableSetTheFlag() throws Exception {
    OrganizationService organizationService = start("ad");
    User user = user("jdoe", "John", "jdoe@company.org", "s3cret");
    organizationService.saveUser(user, false);
    Entry entry = server.getEntry("cn=John Doe," + USERS);
    assertEquals("jdoe", entry.getAttributeValue("samAccountName"));
    // Active Directory takes unicodePwd as the password in double quotes, encoded as UTF-16LE; the
    // bytes are compared exactly.
    assertArrayEquals("\"s3cret\"".getBytes(StandardCharsets.UTF_16LE), entry.getAttributeValueBytes("unicodePwd"));
    assertEquals("512", entry.getAttributeValue("userAccountControl"));
    assertEquals("jdoe@company.org", entry.getAttributeValue("userPrincipalName"));

    organizationService.setUserEnabled(user, false);
    // 514 is 512 with the account-disabled bit 2 set; enabling again is expected to give back 512.
    assertEquals("514", server.getEntry("cn=John Doe," + USERS).getAttributeValue("userAccountControl"));
    organizationService.setUserEnabled(user, true);
    assertEquals("512", server.getEntry("cn=John Doe," + USERS).getAttributeValue("userAccountControl"));
  }

  @Test
  void ldapSaveFillsAnAttributeMissingFromTheEntryAndSkipsAValueMissingFromTheUser() throws Exception {
    // Existing entry with sn Smith and no mail, so the first save must change sn and the second
    // must add mail.
    server.add("dn: cn=Anna," + USERS, "objectClass: inetOrgPerson", "uid: asmith", "cn: Anna", "sn: Smith");
    OrganizationService organizationService = start("ldap");
    // Null email and password: sn is expected to become Doe, while mail, absent from the user, is
    // left out.
    organizationService.saveUser(user("asmith", "Anna", null, null), false);
    assertEquals("Doe", server.getEntry("cn=Anna," + USERS).getAttributeValue("sn"));
    organizationService.saveUser(user("asmith", "Anna", "asmith@company.org", null), false);
    assertEquals("asmith@company.org", server.getEntry("cn=Anna," + USERS).getAttributeValue("mail"));
  }

  @Test
  void nothingIsWrittenForRootNewMissingWithoutPasswordOrExternalUsersNorWithTheFeatureOffOrNoType() throws Exception {
    OrganizationService organizationService = start("ldap");
    // Each save down to the external one must write nothing: user root, isNew true, no password
    // for a missing entry, then a profile marked external.
    organizationService.saveUser(user("root", "Root", "root@company.org", "s3cret"), false);
    organizationService.saveUser(user("jdoe", "John", "jdoe@company.org", "s3cret"), true);
    organizationService.saveUser(user("jdoe", "John", "jdoe@company.org", null), false);
    ((IdentityManager) container.getComponentInstanceOfType(IdentityManager.class))
        .getOrCreateIdentity(OrganizationIdentityProvider.NAME, "jdoe").getProfile().setProperty("external", "true");
    organizationService.saveUser(user("jdoe", "John", "jdoe@company.org", "s3cret"), false);

    // The stub ExoFeatureService reads this property on every call, so the feature is off for the
    // new container.
    System.setProperty("exo.feature.write-in-ldap.enabled", "false");
    start("ldap").saveUser(user("asmith", "Anna", "asmith@company.org", "s3cret"), false);
    System.clearProperty("exo.feature.write-in-ldap.enabled");
    System.clearProperty("exo.ldap.type");
    start(null).saveUser(user("asmith", "Anna", "asmith@company.org", "s3cret"), false);
    // UnboundID counts the base entry itself, so 1 means no save added any user entry below
    // ou=users.
    assertEquals(1, server.countEntriesBelow(USERS));
  }

  @Test
  void enableAndDisableUnderLdapWriteNothing() throws Exception {
    // userAccountControl on an inetOrgPerson entry is accepted only because schema checking is
    // off.
    server.add("dn: cn=John," + USERS, "objectClass: inetOrgPerson", "uid: jdoe", "cn: John", "userAccountControl: 512");
    start("ldap").setUserEnabled(user("jdoe", "John", "jdoe@company.org", null), false);
    assertEquals("512", server.getEntry("cn=John," + USERS).getAttributeValue("userAccountControl"));
  }

  @Test
  void anInitParamWinsOverItsPropertyWhichWinsOverTheDefault() throws Exception {
    // No start call here, so the type and the lastName mapping come only from these properties.
    System.setProperty("exo.ldap.type", "ldap");
    System.setProperty("exo.ldap.users.attributes.lastName.mapping", "surname");
    InitParams initParams = new InitParams();
    // Empty InitParams: the surname property replaces the default mapping, so no sn attribute is
    // expected.
    service(initParams).saveModification(user("jdoe", "John", "jdoe@company.org", "s3cret"));
    Entry john = server.getEntry("cn=John," + USERS);
    assertEquals("Doe", john.getAttributeValue("surname"));
    assertNull(john.getAttribute("sn"));

    // The same InitParams now also hold userAttributeLastName, expected to win over the surname
    // property that is still set.
    initParams.addParameter(new ValueParam("userAttributeLastName", "familyName"));
    service(initParams).saveModification(user("asmith", "Anna", "asmith@company.org", "s3cret"));
    Entry anna = server.getEntry("cn=Anna," + USERS);
    assertEquals("Doe", anna.getAttributeValue("familyName"));
    assertNull(anna.getAttribute("surname"));
  }

  /**
   * Builds the service by hand from fresh platform stubs, outside any container, so only
   * InitParams and system properties configure it.
   */
  private static ActiveDirectoryService service(InitParams initParams) {
    return new ActiveDirectoryService(initParams, new ExoFeatureService(), new IDMExternalStoreImportService(),
                                      new ListenerService(), new IdentityManager());
  }

  @Test
  void anUnreachableDirectoryIsLoggedAndTheSaveReturns() throws Exception {
    OrganizationService organizationService = start("ad");
    // With the server stopped, the save cannot connect and is expected to return without throwing.
    server.shutDown(true);
    assertDoesNotThrow(() -> organizationService.saveUser(user("jdoe", "John", "jdoe@company.org", "s3cret"), false));
  }
}
