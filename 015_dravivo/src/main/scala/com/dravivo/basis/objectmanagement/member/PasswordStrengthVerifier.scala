/*
 * Checks passwords against the project's password policy, and against extra fixed rules for
 * administrator passwords, and reports failures as localized text or as a UserException. verify
 * applies the policy only when the model security level is not CHECKNOTHING, the member is
 * Password on a System.User subclass and the user is not anonymous. verifyPassword builds the rule
 * list from the current policy settings, and createErrorMessage turns each failed rule into a line
 * of text through getMessage. isSecureAdminPassword runs length, character and username-similarity
 * checks first and then defers to the same policy. The companion object inactivates
 * administrator-role accounts whose password is still '1', but refuses when the configured admin
 * user itself has it.
 */
package com.dravivo.basis.objectmanagement.member

import edu.vt.middleware.password.RuleResult
import com.google.common.collect.Lists
import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.core.conf.Configuration
import com.dravivo.core.objectmanagement.DataValidationInfo
import com.dravivo.core.objectmanagement.member.DravivoHashString
import com.dravivo.model.security.ModelSecurityLevel
import com.dravivo.modelstorage.ProjectModelStore
import com.dravivo.modelstorage.i18n.I18NProcessor
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, UserException}
import edu.vt.middleware.password.{CharacterCharacteristicsRule, DigitCharacterRule, LengthRule, LowercaseCharacterRule, NonAlphanumericCharacterRule, Password, PasswordData, PasswordValidator, Rule, UppercaseCharacterRule}
import org.apache.commons.text.similarity.LevenshteinDistance

import java.security.AccessController
import java.security.PrivilegedAction
import java.util.Locale
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * The project store is asked for the security settings on every call, so the current level and
 * policy are used rather than values fixed when the verifier was built.
 */
class PasswordStrengthVerifier(
    i18NProcessor: I18NProcessor,
    projectStore: ProjectModelStore
) {

  /**
   * Throws a UserException for memberName when the policy rejects the password; returns normally
   * when the checks are skipped or pass.
   */
  def verify(
      mxObject: IDravivoObject,
      memberName: String,
      password: String,
      context: IContext
  ): Unit = {
    def isPassword(
        memberName: String,
        mxObject: IDravivoObject
    ): Boolean =
      "Password" == memberName && mxObject.getMetaObject
        .asInstanceOf[MetaObject]
        .isSubClassOf("System.User")

    def isAnonymous(
        mxObject: IDravivoObject,
        context: IContext
    ): Boolean = {
      // IsAnonymous is read with a sudo clone of the context instead of the caller's own context.
      val sudoContext = context.createSudoClone
      mxObject.getValue[Boolean](sudoContext, "IsAnonymous")
    }

    val level = projectStore.getSecurity.securityLevel
    // Because && short-circuits, the anonymous lookup and its sudo clone happen only for a
    // Password member of a user at a level that is checked.
    if (
      ModelSecurityLevel.CHECKNOTHING != level
      && isPassword(memberName, mxObject)
      && !isAnonymous(mxObject, context)
    ) {
      val result: RuleResult = verifyPassword(password)
      if (!result.isValid) {
        throw createUserException(mxObject, memberName, result, context)
      }
    }
  }

  /**
   * Returns null when the password satisfies the policy, otherwise the localized multi-line
   * message, so callers must treat null as success.
   */
  def getVerifiedPasswordErrorMessage(
      password: String,
      context: IContext
  ): String = {
    val result = verifyPassword(password)
    if (result.isValid)
      null
    else
      createErrorMessage(result, context)
  }

  /**
   * Returns a String, not a Boolean: an English error for the first failed fixed check, otherwise
   * the result of getVerifiedPasswordErrorMessage, which is null when the policy also passes.
   */
  def isSecureAdminPassword(
      context: IContext,
      username: String,
      password: String
  ): String = {
    val minimumLength = 8
    if (password.length < minimumLength) {
      return "Minimum password length is 8 characters"
    }

    // Matches only strings made entirely of ASCII letters and digits, so a single symbol, space or
    // non-ASCII character gets past this check.
    if (password.matches("^[A-Za-z0-9]+$")) {
      return "Password is not safe, also use non-alphanumeric characters."
    }

    val lowerUser = username.toLowerCase(Locale.ENGLISH)
    val lowerPass = password.toLowerCase(Locale.ENGLISH)
    // Required distance is 70% of the shorter of username and password
    val minimumLevenstheinDistance =
      // Integer division, e.g. username "admin" (5) and password "admin123!" (9) give 5 * 7 / 10 =
      // 3; both distances are at least 4 there, so the policy check runs next.
      Math.min(username.length, password.length) * 7 / 10
    // Both the username and its reverse must differ by more than the threshold, so a password that
    // spells the username backwards is also rejected.
    if (
      LevenshteinDistance
        .getDefaultInstance()
        .apply(lowerUser, lowerPass) > minimumLevenstheinDistance
      && LevenshteinDistance
        .getDefaultInstance()
        .apply(lowerUser.reverse, lowerPass) > minimumLevenstheinDistance
    ) {
      return getVerifiedPasswordErrorMessage(password, context)
    }
    "Password is too similar to the username, try again."
  }

  private def verifyPassword(password: String): RuleResult = {
    val passwordPolicy = projectStore.getSecurity.passwordPolicySettings
    val lengthRule     = new LengthRule()
    // The length rule is always present, whatever else the policy enables.
    lengthRule.setMinimumLength(passwordPolicy.minimumLength)

    val charRule = new CharacterCharacteristicsRule()
    if (passwordPolicy.requireDigit) {
      val digitLength = 1
      charRule.getRules.add(new DigitCharacterRule(digitLength))
    }
    if (passwordPolicy.requireMixedCase) {
      val uppercaseLength = 1
      charRule.getRules.add(new UppercaseCharacterRule(uppercaseLength))
      val lowercaseLength = 1
      charRule.getRules.add(new LowercaseCharacterRule(lowercaseLength))
    }
    if (passwordPolicy.requireSymbol) {
      val nonAlphanumericLength = 1
      charRule.getRules.add(new NonAlphanumericCharacterRule(nonAlphanumericLength))
    }

    // With no character requirement enabled, only the length rule is checked.
    val ruleList = Lists.newArrayList[Rule](lengthRule)
    val numRules = charRule.getRules.size
    if (numRules > 0) {
      // Requiring as many characteristics as there are sub-rules makes every enabled one
      // mandatory, e.g. digit plus mixed case gives three sub-rules, all three required.
      charRule.setNumberOfCharacteristics(numRules)
      ruleList.add(charRule)
    }

    // Building the validator inside doPrivileged makes its construction run with this class's
    // permissions rather than those of the callers on the stack.
    val validator = AccessController doPrivileged new PrivilegedAction[PasswordValidator] {
      override def run(): PasswordValidator = new PasswordValidator(ruleList)
    }
    validator.validate(new PasswordData(new Password(password)))
  }

  private def createUserException(
      mxObject: IDravivoObject,
      memberName: String,
      result: RuleResult,
      context: IContext
  ): UserException = {
    // The message is attached to the object's id and the member name, so the failure is reported
    // against that field.
    val invalidInfo = new DataValidationInfo(mxObject.getId.toLong)
    invalidInfo.addErrorField(memberName, createErrorMessage(result, context))
    new UserException(invalidInfo)
  }

  private def createErrorMessage(
      result: RuleResult,
      context: IContext
  ): String = {
    // Each failed rule detail yields at most one message; error codes or character types not
    // listed here are dropped without a message.
    val messages = result.getDetails.asScala.flatMap { detail =>
      val params = detail.getParameters
      detail.getErrorCode match {
        case "TOO_SHORT" =>
          Some(getMessage(context, "passwordTooShort", Some(params.get("minimumLength"))))
        case "INSUFFICIENT_CHARACTERS" =>
          params.get("characterType") match {
            case "digit"            => Some(getMessage(context, "missingDigit"))
            case "non-alphanumeric" => Some(getMessage(context, "missingSymbol", Some(params.get("validCharacters"))))
            case "uppercase"        => Some(getMessage(context, "missingUppercase"))
            case "lowercase"        => Some(getMessage(context, "missingLowercase"))
            case _                  => None
          }
        case _ => None
      }
    }
    // The generic invalidPassword text comes first and each detail follows on its own line, e.g.
    // "invalid\n - too short\n - missing digit".
    val invalidPassword = getMessage(context, "invalidPassword")
    (invalidPassword +: messages).mkString("\n - ")
  }

  private def getMessage(
      context: IContext,
      key: String,
      parameter: Option[Any] = None
  ): String = {
    val key_ = "dravivo.platform." + key
    val params = parameter match {
      // A given parameter is passed as the second argument after a null; without one, no arguments
      // are passed.
      case Some(p) => Seq(null, p)
      case _       => Seq()
    }
    i18NProcessor.getInternationalizedStringForSystemText(context, key_, params: _*)
  }
}

object PasswordStrengthVerifier {

  /** Inspects the user accounts that have the configured administrator role.
   *
   * 1. If the account with the configured admin username still uses password '1', an error is logged and false is
   *    returned. 2. Other accounts with the administrator role that still use password '1' are inactivated.
   *
   * @param core
   *   Core instance.
   * @param context
   *   Context to access the database.
   * @param configuration
   *   The active configuration.
   * @return
   *   true if the current user account can be safely logged in, false otherwise.
   */
  def checkAdmin1Password(
      core: InternalCore,
      context: IContext,
      configuration: Configuration
  ): Try[Boolean] = Try {
    val projectAdminUser = configuration.getAdminUserName()
    val adminRole        = configuration.getAdminUserRoleName()
    val logger           = core.getLogger("Core")

    // The role name is bound as a query variable rather than concatenated into the XPath text.
    val adminUsers =
      core
        .createXPathQuery("//System.User[System.UserRoles/System.UserRole/Name=$adminRole]")
        .setVariable("adminRole", adminRole)
        .execute(context)

    /** Returns true if the hashed password equals to '1'. */
    def hasPassword1(user: IDravivoObject): Boolean =
      user.getMember(context, "Password").asInstanceOf[DravivoHashString].verifyValue(context, "1")

    // Create a mapping between username -> user object for those users who still have password '1'.
    val admin1Users: Map[String, IDravivoObject] =
      // If two matching users share a Name, toMap keeps the later one.
      adminUsers.asScala
        .collect {
          case user if hasPassword1(user) => (user.getValue[String](context, "Name"), user)
        }
        .toMap

    // A configured admin without the admin role is never in this map, so it reaches the second
    // branch even with password '1'.
    admin1Users.get(projectAdminUser) match {
      case Some(_) =>
        /*
        The project admin user is still using the weak password: we cannot allow using it anymore. The user needs to
        change that first into something more secure.
         */
        val errorText =
          "Using password '1' for the administrator user is not allowed. Please change it in the project."
        logger.error(errorText)
        // The Try still yields Success(false) here; only an exception from the query, the member
        // access or the commit gives a Failure.
        false

      case _ =>
        // First filter out the project admin user from the list of admin1Users
        val otherUsers = admin1Users.filter { case (userName, _) => (userName != projectAdminUser) }
        if (otherUsers.nonEmpty) {
          otherUsers.foreach { case (name, user) =>
            logger.error(
              "Using password '1' for a user with an administrator role is not allowed. Inactivating user '" + name + "'."
            )
            user.setValue(context, "Active", false)
          }
          // All inactivated users are committed together in one call, and only when at least one
          // was found.
          core.commit(context, otherUsers.values.toList.asJava)
        }
        true // At least after inactivating the old admin1 accounts the current project admin user can be logged in.
    }
  }
}
