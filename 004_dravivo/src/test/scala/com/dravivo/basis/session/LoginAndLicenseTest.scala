/*
 * Tests the example app's admin actions for users, login and session counting, failed-login
 * bookkeeping and the trial licence limits. Each session opened through login is recorded in
 * opened. After each test, logout closes them all and checks that none is still active, which
 * brings the session count back to its starting point for the next test. Users get short random
 * names. plainUser commits a System.User that holds only the User role, and admin sends an admin
 * action with string parameters and returns the JSON reply.
 */
package com.dravivo.basis.session

import java.util.UUID

import com.dravivo.basis.component.InternalCore
import com.dravivo.basis.util.license.LicenseRuntimeException
import com.dravivo.m2ee.appcontainer.ExampleApp
import com.dravivo.systemwideinterfaces.core.{AuthenticationRuntimeException, ISession}
import com.dravivo.util.Exceptions.findException
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.collection.mutable
import scala.jdk.CollectionConverters._

/** Admin users, login and sessions, and the trial licence, through the started example app. */
class LoginAndLicenseTest {
  private val core = ExampleApp.component(classOf[InternalCore])
  private val context = core.createSystemContext()
  private val opened = mutable.Buffer[ISession]()
  private val Good = "Str0ng!pass#word"
  /**
   * Without this cleanup, sessions left open would count against the six-session trial limit in
   * later tests.
   */
  @AfterEach def logout(): Unit = {
    opened.foreach(core.logout)
    assertTrue(opened.forall(s => !core.getActiveSessions.asScala.exists(_.getId == s.getId)))
  }

  private def name() = "u" + UUID.randomUUID().toString.take(8)
  /**
   * ExampleApp.admin returns a pair; only its second part, the JSON reply, is used.
   */
  private def admin(action: String, params: (String, String)*) = ExampleApp.admin(action, new JSONObject(params.toMap.asJava))._2
  private def login(user: String, password: String = Good) = { val s = core.login(user, password); opened += s; s }
  private def refused[T <: Throwable](cls: Class[T], user: String, password: String = Good): T =
    // Catches any throwable from login and finds the wanted exception class within it with
    // findException.
    findException(assertThrows(classOf[Throwable], () => login(user, password)), cls)
  private def sessions = core.getNumberConcurrentSessions
  private def userObject(user: String) = core.getUser(context, user).getDravivoObject

  /** A user with only the example's non-administrator role "User". */
  private def plainUser(): String = {
    val user = name()
    val role = core.createXPathQuery("//System.UserRole[Name = 'User']").execute(context).get(0)
    val o = core.instantiate(context, "System.User")
    o.setValue(context, "Name", user)
    o.setValue(context, "Password", Good)
    o.setValue(context, "System.UserRoles", java.util.List.of(role.getId))
    core.commit(context, o)
    user
  }

  @Test
  def createsAnAdminUserWhoLogsIn(): Unit = {
    val user = name()
    assertEquals(0, admin("create_admin_user", "username" -> user, "password" -> "first!Pass1").getInt("result"))
    // Replies seen here: result 0 on success, 4 with the length message for a too-short password,
    // and 3 for an unknown user name.
    val weak = admin("update_admin_user", "username" -> user, "password" -> "short")
    assertEquals((4, "Minimum password length is 8 characters"), (weak.getInt("result"), weak.getString("message")))
    // Ten letters and digits with no other character are still refused as not safe.
    assertEquals("Password is not safe, also use non-alphanumeric characters.",
      admin("update_admin_user", "username" -> user, "password" -> "abcdefgh12").getString("message"))
    assertEquals(3, admin("update_admin_user", "username" -> name(), "password" -> Good).getInt("result"))
    assertEquals(0, admin("update_admin_user", "username" -> user, "password" -> Good).getInt("result"))

    val before = sessions
    val session = login(user)
    assertEquals(before + 1, sessions)
    assertTrue(core.getActiveSessions.asScala.exists(_.getId == session.getId))
    assertEquals(user, core.getActiveSession(user).getUserName)
    core.logout(session); opened -= session
    assertEquals(before, sessions)
  }

  @Test
  def wrongPasswordsAreCountedAndABlockedUserIsRefused(): Unit = {
    val user = plainUser()
    (1 to 3).foreach { n =>
      assertNotNull(refused(classOf[AuthenticationRuntimeException], user, "wrong"))
      // Each wrong password raises FailedLogins by one: 1, then 2, then 3.
      assertEquals(n, userObject(user).getValue[Integer](context, "FailedLogins").intValue)
    }
    // Failures block a user only at security level CheckEverything; the example checks nothing.
    assertEquals(false, userObject(user).getValue[java.lang.Boolean](context, "Blocked"))
    // A successful login resets FailedLogins to 0. An unknown user name is refused with the same
    // exception class.
    login(user)
    assertEquals(0, userObject(user).getValue[Integer](context, "FailedLogins").intValue)
    assertNotNull(refused(classOf[AuthenticationRuntimeException], name()))

    val blocked = plainUser()
    val o = userObject(blocked)
    // Setting Blocked by hand and committing it is what gets this user refused here.
    o.setValue(context, "Blocked", true)
    core.commit(context, o)
    assertNotNull(refused(classOf[AuthenticationRuntimeException], blocked))
  }

  @Test
  def trialAllowsSixSessionsForNonAdministrators(): Unit = {
    // Unlicensed: with six sessions open (of any user) a further non-administrator login, and a new user, are refused.
    val admin = name()
    this.admin("create_admin_user", "username" -> admin, "password" -> Good)
    // Creates one plain user for each value from the current session count up to 6. For example, 0
    // open sessions gives 7 users; all but the last log in, reaching six sessions. The users are
    // created first because, at six sessions, creating a user is refused.
    val users = (sessions to 6L).map(_ => plainUser())
    users.init.foreach(login(_))
    assertEquals(6L, sessions)
    val error = refused(classOf[LicenseRuntimeException], users.last)
    assertEquals("Maximum number of sessions exceeded! (You are currently using a trial license)", error.getMessage)
    // At six sessions even creating a user fails with a licence error, and the count stays at six.
    assertNotNull(findException(assertThrows(classOf[Throwable], () => plainUser()), classOf[LicenseRuntimeException]))
    assertEquals(6L, sessions)
    // The admin user is not held to the limit and logs in as the seventh session.
    login(admin)
    assertEquals(7L, sessions)
  }

  @Test
  def madeUpLicenceKeysAreRefusedAndTheAppStaysATrial(): Unit = {
    // A made-up key in PGP message armour is refused with a generic message. The full JSON reply
    // serves as the assertion's failure text.
    val made = admin("set_license", "license_key" -> "-----BEGIN PGP MESSAGE-----\nbWFkZSB1cA==\n-----END PGP MESSAGE-----")
    assertEquals("Error handling license key", made.getString("message"), made.toString)
    // Leaving out license_key is refused with its own message.
    assertEquals("Action requires 'license_key' param", admin("set_license").getString("message"))
    val info = admin("get_license_information")
    assertEquals(0, info.getInt("result"), info.toString)
    // Unlicensed: a licence id but no licence.
    assertFalse(info.getJSONObject("feedback").getString("license_id").isEmpty)
    assertFalse(info.getJSONObject("feedback").has("license"))
  }
}
