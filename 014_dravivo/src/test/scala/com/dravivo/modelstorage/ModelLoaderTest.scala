/*
 * Tests the loader against the example model. They check that elements and pointers link up and
 * that security, microflow and settings values arrive. They also check that unknown types and
 * dangling pointers fail with their name in the message, and that a changed role flag reaches the
 * metadata roles of an attribute built from the loaded model.
 */
package com.dravivo.modelstorage

import com.dravivo.basis.objectmanagement.SchemeFactory
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaPrimitiveImpl
import com.dravivo.logging.LogManagerImpl
import com.dravivo.model.domainmodels.ModelDomainModel
import com.dravivo.model.microflows._
import com.dravivo.model.scheduledevents.ModelScheduledEvent
import com.dravivo.model.settings.ModelProjectSettings
import com.dravivo.model.security.{ModelProjectSecurity, ModelSecurityLevel}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.{Files, Paths}

class ModelLoaderTest {
  private val registry = new ModelClassRegistry
  // The maps that the runtime (014) and the web client (005) register; the registry holds the others itself.
  registry.registerClasses(com.dravivo.model.ModelClassMap.classes ++ com.dravivo.webui.model.ModelClassMap.classes)
  private val loader = new ModelLoader(registry)
  private val logger = new LogManagerImpl().getLogNode("Test")
  /**
   * A relative path, so the tests need a working directory where example/model exists.
   */
  private val exampleModel = Paths.get("example/model/model.mdp").toString

  @Test
  def loadsTheExampleModel(): Unit = {
    // .get rethrows the load failure, so a broken example fails here.
    val project = loader.loadModel(logger, exampleModel).get
    val domainModel = project.modules.flatMap(_.documents[ModelDomainModel]).head
    val entities = domainModel.entities.map(e => e.qualifiedName -> e).toMap
    // Exactly these three entities, no more.
    assertEquals(Set("Shop.Customer", "Shop.Order", "Shop.RemoteOrder"), entities.keySet)
    assertTrue(entities("Shop.Customer").attributes.map(_.name).contains("Active"))
    // Only the first association is checked; it links Order as parent to Customer as child.
    val association = domainModel.associations.head
    // Pointers resolve to the loaded elements themselves.
    assertSame(entities("Shop.Customer"), association.child)
    assertSame(entities("Shop.Order"), association.parent)
    val security = project.document[ModelProjectSecurity]
    assertEquals(ModelSecurityLevel.CHECKNOTHING, security.securityLevel)
    assertEquals("Administrator", security.adminUserRoleName)

    val microflows = project.modules.flatMap(_.documents[ModelMicroflow]).map(m => m.qualifiedName -> m).toMap
    val placeOrder = microflows("Shop.ACT_PlaceOrder")
    // Actions of the top-level activities only; the loop's inner activities are checked below.
    val actions = placeOrder.objectCollection.objects.collect { case a: ModelActionActivity => a.action }
    assertTrue(actions.exists(_.isInstanceOf[ModelCreateObjectAction]) && actions.exists(_.isInstanceOf[ModelCommitAction]))
    // .get fails the test if the microflow has no exclusive split.
    val split = placeOrder.objectCollection.objects.collectFirst { case s: ModelExclusiveSplit => s }.get
    // A flow's end points are the microflow's own objects, and a split's outgoing flows carry their case values.
    assertEquals(2, placeOrder.sequenceFlows.count(_.origin eq split))
    val loop = microflows("Shop.ACT_CloseOrders").objectCollection.objects.collectFirst { case l: ModelLoopedActivity => l }.get
    assertTrue(loop.objectCollection.objects.exists { case a: ModelActionActivity => a.action.isInstanceOf[ModelChangeObjectAction]; case _ => false })
    // Optional model values arrive as Some when they are set in the file.
    assertEquals(Some("Shop.ASU_Startup"), project.document[ModelProjectSettings].modelSettings().afterStartupMicroflow)
    assertEquals(Some("Shop.ACT_CloseOrders"), project.modules.flatMap(_.documents[ModelScheduledEvent]).head.microflow)
  }

  @Test
  def refusesUnknownTypesAndDanglingPointers(): Unit = {
    val text = new String(Files.readAllBytes(Paths.get(exampleModel)), "UTF-8")
    def load(changed: String) = {
      val file = Files.createTempFile("model", ".mdp")
      Files.write(file, changed.getBytes("UTF-8"))
      loader.loadModel(logger, file.toString)
    }
    // Changes every use of the boolean attribute type name, so loading hits the unknown type while
    // building an attribute's type.
    val unknown = load(text.replace("\"DomainModels$BooleanAttributeType\"", "\"DomainModels$NoSuchType\""))
    // The loader's nested rewrapping keeps the inner message, so the type name shows in the
    // outermost one.
    assertTrue(unknown.failed.get.getMessage.contains("DomainModels$NoSuchType"))
    val childPointer = "\"ChildPointer\": \"00000000-0000-0000-0000-00000000e001\""
    // Guards the replace below: without the pointer in the file the load would succeed, and
    // failed.get would throw instead.
    assertTrue(text.contains(childPointer))
    val dangling = load(text.replace(childPointer, "\"ChildPointer\": \"00000000-0000-0000-0000-0000000000ff\""))
    assertTrue(dangling.failed.get.getMessage.contains("00000000-0000-0000-0000-0000000000ff"))
  }

  @Test
  def aRoleThatManagesUsersWithoutRolesGetsTheUserManagersMetaData(): Unit = {
    // User may manage users without roles and manages no administrator role.
    val text = new String(Files.readAllBytes(Paths.get(exampleModel)), "UTF-8")
      .replace("\"ManageableRoles\": [] }", "\"ManageableRoles\": [], \"ManageUsersWithoutRoles\": true }")
    // Written to a temporary file because loadModel reads only from a path.
    val file = Files.createTempFile("model", ".mdp")
    Files.write(file, text.getBytes("UTF-8"))
    // The store is filled with the loaded project before the scheme factory reads it.
    val store = new ProjectModelStoreImpl
    store.init(loader.loadModel(logger, file.toString).get)
    val active = new SchemeFactory(store, new LogManagerImpl).scheme.getMetaObject("System.User").getMetaPrimitive("Active")
    // Expects exactly Administrator and User, so any other role in the set fails the test.
    assertEquals(Set("Administrator", "User"), active.asInstanceOf[MetaPrimitiveImpl].allowedMetaDataRoles)
  }
}
