/*
 * Mirrors portal users into an LDAP or Active Directory server. The constructor resolves each
 * connection and attribute-mapping setting from an init parameter, then a system property, then a
 * default, and builds one JNDI environment from which every operation opens and closes its own
 * context. mustBeUpdated and saveModification both start with searchUser. A missing entry is
 * created by addUser, an existing one is patched by updateUser, and on AD setEnabled flips the
 * disable bit of userAccountControl. Each successful write ends in forceImportEntityForUser, so
 * the internal user store is re-read from the directory.
 */
package org.welvelix.writeinldap.services;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.welvelix.commons.api.settings.ExoFeatureService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.externalstore.IDMExternalStoreImportService;
import org.welvelix.services.organization.externalstore.model.IDMEntityType;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;

public class ActiveDirectoryService {
  private static final Log                   LOG                 = ExoLogger.getLogger(ActiveDirectoryService.class);

  private static final String LDAP_SERVICE_NAME = "ldapService";

  private static final String LDAP_TYPE = "ldap";
  private static final String AD_TYPE = "ad";

  /**
   * Bit of userAccountControl that setEnabled sets to disable an account and clears to enable it;
   * other bits are kept as stored.
   */
  private static final int UF_ACCOUNTDISABLE = 0x0002;

  private static final String userAccountControl = "userAccountControl";


  private String ldapUrl;
  private String ldapType;
  private String ldapPrincipal;
  private String ldapCredentials;
  private String userBaseDn;
  private String userFilter;
  private String userAttributeUserName;
  private String userAttributeFirstName;
  private String userAttributeEmail;
  private String userAttributeLastName;
  private String userAttributePassword;
  /**
   * Group DNs the user is added to on creation and checked for on update; parsed from a
   * slash-separated parameter, because DNs themselves contain commas.
   */
  private List<String>     defaultLdapGroups;
  /**
   * Starts from the write-in-ldap feature flag and is forced false when no directory type is
   * configured.
   */
  private boolean isFeatureEnabled;

  private IDMExternalStoreImportService externalStoreImportService;
  private IdentityManager              identityManager;
  private final ListenerService listenerService;

  /**
   * JNDI settings shared by every InitialDirContext opened here; filled once at the end of the
   * constructor.
   */
  private Hashtable env;

  /**
   * Each setting takes the first non-empty value among the init parameter and the system property
   * before falling back to a default. An empty value counts as absent.
   */
  public ActiveDirectoryService(InitParams initParams,
                            ExoFeatureService exoFeatureService,
                            IDMExternalStoreImportService externalStoreImportService,
                            ListenerService listenerService,
                            IdentityManager identityManager) {

    this.isFeatureEnabled = exoFeatureService.isActiveFeature("write-in-ldap");
    this.externalStoreImportService = externalStoreImportService;
    this.listenerService = listenerService;

    // First Check LdapType - If missing, we disable the feature
    if (initParams.getValueParam("ldapType") != null && !initParams.getValueParam("ldapType").getValue().isEmpty()) {
      ldapType = initParams.getValueParam("ldapType").getValue();
    } else if (System.getProperty("exo.ldap.type") != null && !System.getProperty("exo.ldap.type").isEmpty()) {
      ldapType = System.getProperty("exo.ldap.type");
    } else {
      // Without a type the service turns itself off. ldapType stays null, so the type-based
      // defaults below take their AD choices, because LDAP_TYPE.equals(null) is false.
      isFeatureEnabled = false;
    }

    // Then, set password
    if (initParams.getValueParam("ldapCredentials") != null && !initParams.getValueParam("ldapCredentials").getValue().isEmpty()) {
      ldapCredentials = initParams.getValueParam("ldapCredentials").getValue();
    } else if (System.getProperty("exo.ldap.admin.password") != null && !System.getProperty("exo.ldap.admin.password").isEmpty()) {
      ldapCredentials = System.getProperty("exo.ldap.admin.password");
    } else {
      // Missing credentials become an empty string rather than null, because the value is later
      // put into a Hashtable, which throws on null values.
      ldapCredentials = "";
    }

    // Then, set principal
    if (initParams.getValueParam("ldapPrincipal") != null && !initParams.getValueParam("ldapPrincipal").getValue().isEmpty()) {
      ldapPrincipal = initParams.getValueParam("ldapPrincipal").getValue();
    } else if (System.getProperty("exo.ldap.admin.dn") != null && !System.getProperty("exo.ldap.admin.dn").isEmpty()) {
      ldapPrincipal = System.getProperty("exo.ldap.admin.dn");
    } else {
      ldapPrincipal = "cn=admin";
    }

    // Then, set ldapUrl
    if (initParams.getValueParam("ldapUrl") != null && !initParams.getValueParam("ldapUrl").getValue().isEmpty()) {
      ldapUrl = initParams.getValueParam("ldapUrl").getValue();
    } else if (System.getProperty("exo.ldap.url") != null && !System.getProperty("exo.ldap.url").isEmpty()) {
      ldapUrl = System.getProperty("exo.ldap.url");
    } else {
      ldapUrl = "ldap://localhost:389";
    }

    // Then, set userBaseDn
    if (initParams.getValueParam("userBaseDn") != null && !initParams.getValueParam("userBaseDn").getValue().isEmpty()) {
      userBaseDn = initParams.getValueParam("userBaseDn").getValue();
    } else if (System.getProperty("exo.ldap.users.base.dn") != null && !System.getProperty("exo.ldap.users.base.dn").isEmpty()) {
      userBaseDn = System.getProperty("exo.ldap.users.base.dn");
    } else {
      userBaseDn = "ou=users,dc=company,dc=org";
    }

    // Then, userAttributeUserName
    if (initParams.getValueParam("userAttributeUserName") != null && !initParams.getValueParam("userAttributeUserName").getValue().isEmpty()) {
      userAttributeUserName = initParams.getValueParam("userAttributeUserName").getValue();
    } else if (System.getProperty("exo.ldap.users.id.attributeName") != null && !System.getProperty("exo.ldap.users.id.attributeName").isEmpty()) {
      userAttributeUserName = System.getProperty("exo.ldap.users.id.attributeName");
    } else {
      // Defaults depend on the type: uid for LDAP, samAccountName for AD or when no type is set.
      // The first-name and password defaults below follow the same rule.
      userAttributeUserName = LDAP_TYPE.equals(ldapType) ? "uid" : "samAccountName";
    }

    // Then, userFilter
    if (initParams.getValueParam("userFilter") != null && !initParams.getValueParam("userFilter").getValue().isEmpty()) {
      userFilter = initParams.getValueParam("userFilter").getValue();
    } else if (System.getProperty("exo.ldap.users.filter") != null && !System.getProperty("exo.ldap.users.filter").isEmpty()) {
      userFilter = System.getProperty("exo.ldap.users.filter");
    } else {
      userFilter = null;
    }

    // Then, userAttributeFirstName
    if (initParams.getValueParam("userAttributeFirstName") != null && !initParams.getValueParam("userAttributeFirstName").getValue().isEmpty()) {
      userAttributeFirstName = initParams.getValueParam("userAttributeFirstName").getValue();
    } else if (System.getProperty("exo.ldap.users.attributes.firstName.mapping") != null && !System.getProperty("exo.ldap.users.attributes.firstName.mapping").isEmpty()) {
      userAttributeFirstName = System.getProperty("exo.ldap.users.attributes.firstName.mapping");
    } else {
      userAttributeFirstName = LDAP_TYPE.equals(ldapType) ? "cn" : "givenName";
    }

    // Then, userAttributeLastName
    if (initParams.getValueParam("userAttributeLastName") != null && !initParams.getValueParam("userAttributeLastName").getValue().isEmpty()) {
      userAttributeLastName = initParams.getValueParam("userAttributeLastName").getValue();
    } else if (System.getProperty("exo.ldap.users.attributes.lastName.mapping") != null && !System.getProperty("exo.ldap.users.attributes.lastName.mapping").isEmpty()) {
      userAttributeLastName = System.getProperty("exo.ldap.users.attributes.lastName.mapping");
    } else {
      userAttributeLastName = "sn";
    }

    // Then, userAttributeEmail
    if (initParams.getValueParam("userAttributeEmail") != null && !initParams.getValueParam("userAttributeEmail").getValue().isEmpty()) {
      userAttributeEmail = initParams.getValueParam("userAttributeEmail").getValue();
    } else if (System.getProperty("exo.ldap.users.attributes.email.mapping") != null && !System.getProperty("exo.ldap.users.attributes.email.mapping").isEmpty()) {
      userAttributeEmail = System.getProperty("exo.ldap.users.attributes.email.mapping");
    } else {
      userAttributeEmail = "mail";
    }

    // Then, userAttributePassword
    if (initParams.getValueParam("userAttributePassword") != null && !initParams.getValueParam("userAttributePassword").getValue().isEmpty()) {
      userAttributePassword = initParams.getValueParam("userAttributePassword").getValue();
    } else if (System.getProperty("exo.ldap.users.password.attributeName") != null && !System.getProperty("exo.ldap.users.password.attributeName").isEmpty()) {
      userAttributePassword = System.getProperty("exo.ldap.users.password.attributeName");
    } else {
      userAttributePassword = LDAP_TYPE.equals(ldapType) ? "userPassword" : "unicodePwd";
    }


    // Prepare ldap group to add user
    defaultLdapGroups = new ArrayList<>();
    if (initParams.getValueParam("defaultLdapGroups") != null && !initParams.getValueParam("defaultLdapGroups").getValue().isEmpty()) {
      // For example, "cn=staff,ou=groups,dc=company,dc=org/cn=all,ou=groups,dc=company,dc=org"
      // yields two group DNs. When the parameter is absent, the list stays empty and no group is
      // touched.
      defaultLdapGroups.addAll(Arrays.asList(initParams.getValueParam("defaultLdapGroups").getValue().split("/")));
    }

    // prepare environment
    env = new Hashtable();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, ldapUrl);
    // Pooling lets the many short-lived contexts opened by each operation reuse connections to the
    // server.
    env.put("com.sun.jndi.ldap.connect.pool", "true");
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, ldapPrincipal);
    env.put(Context.SECURITY_CREDENTIALS, ldapCredentials);

    this.identityManager = identityManager;
  }

  public boolean isFeatureEnabled() {
    return isFeatureEnabled;
  }

  /**
   * Decides whether a save must be written to the directory. New users are never pushed, and a
   * failed search counts as no update, so nothing is written for that save.
   */
  public boolean mustBeUpdated(User user, boolean isNew) {
    LOG.debug("Check if user {} must be updated", user.getUserName());
    if (isNew) {
      LOG.debug("User {} is new, do not push it in LDAP", user.getUserName());
      return false;
    }

    SearchResult adUser = null;

    // Get user from traditional search
    try {
      adUser = searchUser(user);
    } catch (NamingException e) {
      // If system is unable to connect LDAP, no add recall system
      LOG.error("Unable to connect LDAP", e);
      return false;
    }

    // if no result, need to add it
    if (adUser == null) {
      LOG.debug("User is not present in LDAP, need to add it");

      // A profile is treated as external only when its external property parses as true, which
      // needs the string "true" in any case; a missing identity or profile does not block the add.
      Identity identity = identityManager.getOrCreateIdentity(OrganizationIdentityProvider.NAME, user.getUserName());
      if (identity != null && identity.getProfile() != null && Boolean.parseBoolean((String) identity.getProfile().getProperty("external"))) {
        LOG.debug("User is external, don't put him in LDAP");
        return false;
      }
      // An entry cannot be created without a password to encode, so a null password blocks the
      // add.
      if (user.getPassword() == null) {
        LOG.debug("User password is unknown, unable to add it in LDAP");
        return false;
      }
      LOG.debug("User password known, add it in LDAP");
      return true;
    }

    // if already exist, check attibutes
    boolean result = false;
    try {
      // Only first name, last name and email are compared. Any one difference is enough, and the
      // remaining checks are skipped by short-circuit.
      result = (differs(user.getFirstName(), adUser, userAttributeFirstName)
                ||
                differs(user.getLastName(), adUser, userAttributeLastName)
                ||
                differs(user.getEmail(), adUser, userAttributeEmail));
    } catch (NamingException e) {
      LOG.error("Error when reading attributes for user {}", adUser, e);
      return false;
    }
    LOG.debug("User is present in AD, needUpdate={}", result);
    return result;
  }

  /**
   * @return true when the user has a value that the entry lacks or holds otherwise
   */
  private boolean differs(String userValue, SearchResult adUser, String attributeName) throws NamingException {
    Attribute attribute = adUser.getAttributes().get(attributeName);
    // Example: user value "Ann" against a missing attribute gives true, against "Ann" gives false.
    // A null user value never counts as a difference, so a cleared field is not pushed.
    return userValue != null && (attribute == null || !userValue.equals(attribute.get()));
  }

  /**
   * Searches the whole subtree under userBaseDn for an entry whose user-name attribute equals the
   * user name. Returns the first hit, or null when there is none. The context is closed in
   * finally, even when the search throws.
   */
  private SearchResult searchUser(User user) throws NamingException {
    long startTime = System.currentTimeMillis();
    InitialDirContext ldapContext = null;
    SearchResult result = null;
    String searchQuery = "";

    try {
      ldapContext = new InitialDirContext(env);
      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // the user name is passed as a filter argument so that it gets escaped
      searchQuery = "(" + userAttributeUserName + "={0})";


      // Query what is accessible by the LDAP connector user
      NamingEnumeration<SearchResult> searchResult = ldapContext.search(userBaseDn, searchQuery, new Object[] { user.getUserName() }, searchControls);
      if (searchResult.hasMore()) {
        // Only the first match is used; any further matches are ignored.
        result = searchResult.nextElement();
      }
    } finally {
      if (ldapContext != null) {
        ldapContext.close();
      }
    }

    // Reached only when the search did not throw. userFound logs the matched user-name attribute,
    // or null.
    LOG.info("remote_service={} operation={} parameters=\"user:{},userFound:{}\" status=ok duration_ms={}",
        LDAP_SERVICE_NAME,
        "searchUser",
        user.getUserName(),
        result != null ? result.getAttributes().get(userAttributeUserName) : null,
        System.currentTimeMillis() - startTime);

    return result;
  }

  /**
   * Writes only on AD; with any other type the change is just logged. A failed search is logged
   * and leaves adUser null, so nothing is written. Only the modify step can throw to the caller.
   */
  public void setEnabled(User user) throws NamingException {
    if (ldapType.equals(AD_TYPE)) {
      LOG.debug("Push enabled status {} to AD for user {}", user.isEnabled(), user.getUserName());
      SearchResult adUser = null;
      // Get user from traditional search
      try {
        adUser = searchUser(user);
      } catch (NamingException e) {
        // If system is unable to connect LDAP, no add recall system
        LOG.error("Unable to connect LDAP", e);
      }
      if (adUser != null) {
        // The flags are stored as a decimal string. Example: with 514 stored, enabling clears bit
        // 0x0002 and gives 512, while disabling leaves 514 unchanged.
        int userAccountControlOrig = Integer.parseInt((String)adUser.getAttributes().get(userAccountControl).get());
        int userAccountControlValue;
        if (user.isEnabled()) {
          userAccountControlValue = userAccountControlOrig & ~UF_ACCOUNTDISABLE;
        } else {
          userAccountControlValue = userAccountControlOrig | UF_ACCOUNTDISABLE;
        }

        // When the bit already matches, both the write and the forced import are skipped.
        if (userAccountControlOrig != userAccountControlValue) {
          List<ModificationItem> mods = new ArrayList<>();
          mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
              new BasicAttribute(userAccountControl, ""+userAccountControlValue)));

          long startTime = System.currentTimeMillis();
          InitialDirContext ldapContext = null;

          try {
            ldapContext = new InitialDirContext(env);
            ldapContext.modifyAttributes(adUser.getNameInNamespace(), mods.stream().toArray(ModificationItem[]::new));
            // force sync in userstore
            forceImportEntityForUser(user);

            LOG.info("remote_service={} operation={} parameters=\"user:{},enabled={},oldUserAccountControl={},newUserAccountControl={}\" status=ok duration_ms={}",
                LDAP_SERVICE_NAME,
                "setEnabled",
                user.getUserName(),
                user.isEnabled(),
                userAccountControlOrig,
                userAccountControlValue,
                System.currentTimeMillis() - startTime);


          } finally {
            if (ldapContext != null) {
              ldapContext.close();
            }
          }
        }
      }
    } else {
      LOG.debug("User status changed, but ldapType is ldap, so it is not possible to push the modification");
    }
  }

  /**
   * Chooses between add and update from a fresh search. Every NamingException is logged and
   * swallowed, so the caller never sees a directory failure.
   */
  public void saveModification(User user) {
    LOG.debug("Push modification to AD for user {}", user.getUserName());
    SearchResult adUser = null;

    // Get user from traditional search
    try {
      adUser = searchUser(user);
    } catch (NamingException e) {
      // If system is unable to connect LDAP, no add recall system
      LOG.error("Unable to connect LDAP", e);
      return;
    }

    if (adUser == null) {
      // need to add it
      try {
        LOG.debug("User is not present in AD, need to add it");
        addUser(user);
      } catch (NamingException e) {
        // If system is unable to connect LDAP, no add recall system
        LOG.error("Unable to connect LDAP", e);
      }
    } else {
      try {
        updateUser(user, adUser);
      } catch (NamingException e) {
        // If system is unable to connect LDAP, no update recall system
        LOG.error("Unable to connect LDAP", e);
      }
    }
  }

  /**
   * Collects add or replace modifications for the fields that differ and applies them in one call.
   * It then adds the user to any missing default groups, renames the entry if its cn must change,
   * and forces an import.
   */
  private void updateUser(User user, SearchResult adUser) throws NamingException {
    long startTime = System.currentTimeMillis();
    InitialDirContext ldapContext = null;

    try {
      ldapContext = new InitialDirContext(env);
      List<ModificationItem> mods = new ArrayList<>();

      // Firstname/cn synch
      if ((!ldapType.equals(LDAP_TYPE) || !userAttributeFirstName.equals("cn")) && differs(user.getFirstName(), adUser, userAttributeFirstName)) {
        Attribute attribute = new BasicAttribute(userAttributeFirstName, user.getFirstName());
        mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute));
      }

      // If AD, we need to update userPrincipalName
      if (ldapType.equals(AD_TYPE)) {
        String dc = userBaseDn.toLowerCase().substring(userBaseDn.toLowerCase().indexOf("dc=")+3).replace(",dc=", ".");
        String userPrincipalName = user.getUserName() + "@" + dc;

        // ADD is used when the entry has no userPrincipalName, and REPLACE only when the stored
        // value differs from the computed one.
        if (adUser.getAttributes().get("userPrincipalName") == null) {
          Attribute attribute = new BasicAttribute("userPrincipalName", userPrincipalName);
          mods.add(new ModificationItem(DirContext.ADD_ATTRIBUTE, attribute));
        } else if (!userPrincipalName.equals(adUser.getAttributes().get("userPrincipalName").get())) {
          Attribute attribute = new BasicAttribute("userPrincipalName", userPrincipalName);
          mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute));
        }
      }

      // Lastname synch
      if (differs(user.getLastName(), adUser, userAttributeLastName)) {
        Attribute attribute = new BasicAttribute(userAttributeLastName, user.getLastName());
        mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute));
      }

      // Mail synch
      if (differs(user.getEmail(), adUser, userAttributeEmail)) {
        Attribute attribute = new BasicAttribute(userAttributeEmail, user.getEmail());
        mods.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute));
      }

      ldapContext.modifyAttributes(adUser.getNameInNamespace(), mods.stream().toArray(ModificationItem[]::new));

      // then, it is needed to add user in default groups
      List<String> currentGroups = new ArrayList<>();
      try {
        // memberOf values are lowercased so the check below ignores case. If the attribute is
        // missing, the exception is logged and every default group is then added.
        adUser.getAttributes().get("memberOf").getAll().asIterator().forEachRemaining(o -> currentGroups.add(((String) o).toLowerCase()));
      } catch (Exception e) {
        LOG.error("Error when reading groups of user {}", adUser.getNameInNamespace());
      }
      // A failure in one group is logged inside addInLdapGroup and does not stop the other groups
      // or the rename.
      defaultLdapGroups.stream().forEach(groupDn -> {
        if (!currentGroups.contains(groupDn.toLowerCase())) {
          addInLdapGroup(adUser.getNameInNamespace(), groupDn.toLowerCase());
        }
      });

      // When we have modify the DN (so CN), we need to call rename method
      if (ldapType.equals(LDAP_TYPE) && userAttributeFirstName.equals("cn") && differs(user.getFirstName(), adUser, userAttributeFirstName)) {
        String oldDn = adUser.getNameInNamespace();
        // Example: old DN "cn=Ann,ou=users,dc=company,dc=org" and new first name "Anna" give
        // "cn=Anna,ou=users,dc=company,dc=org". The new value is escaped; the old one is matched
        // as stored.
        String newDn = oldDn.replace("cn=" + adUser.getAttributes().get(userAttributeFirstName).get(), "cn=" + Rdn.escapeValue(user.getFirstName()));
        ldapContext.rename(oldDn, newDn);
      }

      // force sync in userstore
      forceImportEntityForUser(user);

      LOG.info("remote_service={} operation={} parameters=\"user:{}\" status=ok duration_ms={}",
          LDAP_SERVICE_NAME,
          "updateUser",
          user.getUserName(),
          System.currentTimeMillis() - startTime);


    } finally {
      if (ldapContext != null) {
        ldapContext.close();
      }
    }
  }

  /**
   * Creates the entry with object class, user name, email, names and encoded password in one
   * createSubcontext call. It then adds the new DN to each default group and forces an import, and
   * the context is closed in finally.
   */
  private void addUser(User user) throws NamingException {
    long startTime = System.currentTimeMillis();
    InitialDirContext ldapContext = null;

    try {
      ldapContext = new InitialDirContext(env);
      BasicAttributes attrs = new BasicAttributes();

      Attribute classes = new BasicAttribute("objectclass");
      if (ldapType.equals(LDAP_TYPE)) {
        classes.add("inetOrgPerson");
      } else {
        classes.add("user");
      }
      attrs.put(classes);
      attrs.put(userAttributeUserName, user.getUserName());
      attrs.put(userAttributeEmail, user.getEmail());
      attrs.put(userAttributeFirstName, user.getFirstName());
      attrs.put(userAttributeLastName, user.getLastName());
      if (ldapType.equals(LDAP_TYPE)) {
        // LDAP gets a salted SHA-1 value. AD gets the quoted UTF-16LE password, a fixed
        // userAccountControl value and a userPrincipalName derived from userBaseDn as in
        // updateUser.
        attrs.put(encodeLdapPassword(user.getPassword(), userAttributePassword));
      } else {
        attrs.put(encodeAdPassword(user.getPassword(), userAttributePassword));
        attrs.put(userAccountControl, "512");

        String dc = userBaseDn.toLowerCase().substring(userBaseDn.toLowerCase().indexOf("dc=")+3).replace(",dc=", ".");
        String userPrincipalName = user.getUserName() + "@" + dc;
        attrs.put("userPrincipalName", userPrincipalName);
      }

      String dn = computeDn(user);
      // The DN comes from computeDn, so on AD the entry is named after the display name, while the
      // user-name attribute holds the login.
      ldapContext.createSubcontext(dn, attrs);

      // then, it is needed to add user in default groups
      defaultLdapGroups.stream().forEach(groupDn -> addInLdapGroup(dn, groupDn));

      // force sync in userstore
      forceImportEntityForUser(user);

      LOG.info("remote_service={} operation={} parameters=\"user:{}\" status=ok duration_ms={}",
          LDAP_SERVICE_NAME,
          "addUser",
          user.getUserName(),
          System.currentTimeMillis() - startTime);


    } finally {
      if (ldapContext != null) {
        ldapContext.close();
      }
    }
  }

  /**
   * Adds userDn as a member value of groupDn on its own context. NamingExceptions are logged and
   * not rethrown, and a failure to close is ignored.
   */
  private void addInLdapGroup(String userDn, String groupDn) {
    InitialDirContext groupLdapContext = null;
    try {
      groupLdapContext = new InitialDirContext(env);

      ModificationItem[] mods = new ModificationItem[1];

      Attribute mod = new BasicAttribute("member", userDn);
      mods[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod);

      groupLdapContext.modifyAttributes(groupDn, mods);
    } catch (NamingException e) {
      LOG.error("Error adding user {} in group {}", userDn, groupDn, e);
    } finally {
      if (groupLdapContext != null) {
        try {
          groupLdapContext.close();
        } catch (NamingException e) {
        }
      }
    }
  }

  /**
   * Example with LDAP and first name "Doe, Ann": escaping gives "Doe\, Ann", so the DN is
   * "cn=Doe\, Ann,ou=users,dc=company,dc=org". AD uses the display name in the same way.
   */
  private String computeDn(User user) {
    String dn = "cn=";
    if (ldapType.equals(LDAP_TYPE)) {
      dn += Rdn.escapeValue(user.getFirstName());
    } else {
      dn += Rdn.escapeValue(user.getDisplayName());
    }

    dn += "," + userBaseDn;

    return dn;
  }

  /**
   * Build the password attribute of an LDAP user, the password is stored as its salted SHA-1 hash ({SSHA})
   * @param password the user password
   * @param passwordAttribute the name of the password attribute
   * @return the password attribute
   */
  private Attribute encodeLdapPassword(String password, String passwordAttribute) {
    // A fresh 8-byte random salt per call makes equal passwords produce different stored values.
    byte salt[] = new byte[8];
    new SecureRandom().nextBytes(salt);
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      sha.update(password.getBytes(StandardCharsets.UTF_8));
      sha.update(salt);
      // Layout is the 20-byte SHA-1 digest followed by the 8 salt bytes, 28 bytes in all. copyOf
      // pads the digest with zeros to that length, and arraycopy writes the salt into positions 20
      // to 27. Base64 then gives 40 characters after the {SSHA} prefix.
      byte hashAndSalt[] = Arrays.copyOf(sha.digest(), sha.getDigestLength() + salt.length);
      System.arraycopy(salt, 0, hashAndSalt, sha.getDigestLength(), salt.length);
      return new BasicAttribute(passwordAttribute, "{SSHA}" + Base64.getEncoder().encodeToString(hashAndSalt));
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-1, so this is rethrown unchecked instead of being
      // declared.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Encode password of AD user as the quoted password in UTF-16LE bytes
   * @param password the user password
   * @param passwordAttribute the name of the password attribute
   * @return the password attribute
   */
  private Attribute encodeAdPassword(String password, String passwordAttribute) {
    String quotedPassword = "\"" + password + "\"";
    char unicodePwd[] = quotedPassword.toCharArray();
    byte pwdArray[] = new byte[unicodePwd.length * 2];
    // Each char is written low byte first. For example, the quote char 0x0022 becomes 0x22, 0x00,
    // so a password of n chars yields 2(n+2) bytes.
    for (int i=0; i<unicodePwd.length; i++) {
      pwdArray[i*2 + 1] = (byte) (unicodePwd[i] >>> 8);
      pwdArray[i*2 + 0] = (byte) (unicodePwd[i] & 0xff);
    }
    return new BasicAttribute(passwordAttribute, pwdArray);
  }

  /**
   * The import and the event broadcast are tried separately, so a failed import still sends the
   * event, and neither failure reaches the caller.
   */
  public void forceImportEntityForUser(User user) {
    // Force the import from the external store so that the internal store is updated immediately
    try {
      externalStoreImportService.importEntityToInternalStore(IDMEntityType.USER, user.getUserName(), true, true);
    } catch (Exception e) {
      LOG.error("Error when forcing sync", e);
    }
    try {
      // The event carries the import service as source and the user as data.
      listenerService.broadcast("exo.idm.externalStore.user.modified", externalStoreImportService, user);
    } catch (Exception e) {
      LOG.warn("Error while triggering event on user '" + user.getUserName() + "' data import (modification) from external store", e);
    }

  }
}
