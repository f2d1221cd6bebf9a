/*
 * Maps type-name strings onto the model classes of the web UI layer, so that code working from a
 * stored name can find the matching Scala class and a function that builds an instance of it. Each
 * entry pairs a key of the form "Prefix$Name" with a ClassInfo holding the runtime class and the
 * companion object's apply. The map is built once, when the object is first used, and is read-only
 * afterwards. Several keys use older wording than the class they point to: "Forms$FormAction"
 * yields ModelPageClientAction, and "Microflows$ShowFormAction" yields ModelShowPageAction.
 */
package com.dravivo.webui.model

import com.dravivo.modelstorage._
import com.dravivo.webui.model.customicons._
import com.dravivo.webui.model.forms._
import com.dravivo.webui.model.menus.ModelMenuDocument
import com.dravivo.webui.model.microflows._
import com.dravivo.webui.model.navigation._
import com.dravivo.webui.model.settings.ModelWebUIProjectSettingsPart

/**
 * Holds no state besides the immutable map, so callers on any thread can read it without
 * coordination, and nothing in it changes while the program runs. Adding support for another model
 * type means adding one pair here. The class and apply named in that pair must belong to the same
 * model type, because the compiler does not check that the two match.
 */
object ModelClassMap {
  /**
   * Lookups must match a key exactly and are case-sensitive. For example,
   * classes.get("Forms$Page") gives the entry for ModelPage, while "forms$page" or "Page" gives
   * None, and classes("Page") throws NoSuchElementException. The "$" is a literal character
   * because the strings carry no interpolator prefix. If the same key were listed twice, the later
   * pair would silently replace the earlier one. With this many entries the immutable Map is
   * hash-based, so iterating it does not follow the written order. Each Companion.apply is passed
   * as a function value, so an entry compiles only if that apply fits the function type ClassInfo
   * expects.
   */
  val classes: Map[String, ClassInfo] = Map(
    "CustomIcons$CustomIconCollection" -> ClassInfo(classOf[ModelCustomIconCollection], ModelCustomIconCollection.apply),
    "Forms$BuildingBlock"-> ClassInfo(classOf[ModelBuildingBlock], ModelBuildingBlock.apply),
    "Forms$CallNanoflowClientAction"-> ClassInfo(classOf[ModelCallNanoflowClientAction], ModelCallNanoflowClientAction.apply),
    "Forms$CancelChangesClientAction"-> ClassInfo(classOf[ModelCancelChangesClientAction], ModelCancelChangesClientAction.apply),
    "Forms$ClosePageClientAction"-> ClassInfo(classOf[ModelClosePageClientAction], ModelClosePageClientAction.apply),
    "Forms$ComparisonSearchField"-> ClassInfo(classOf[ModelComparisonSearchField], ModelComparisonSearchField.apply),
    "Forms$ConfirmationInfo"-> ClassInfo(classOf[ModelConfirmationInfo], ModelConfirmationInfo.apply),
    "Forms$CreateObjectClientAction"-> ClassInfo(classOf[ModelCreateObjectClientAction], ModelCreateObjectClientAction.apply),
    "Forms$DataGrid"-> ClassInfo(classOf[ModelDataGrid], ModelDataGrid.apply),
    "Forms$DataGridAddButton"-> ClassInfo(classOf[ModelDataGridAddButton], ModelDataGridAddButton.apply),
    "Forms$DataGridColumn"-> ClassInfo(classOf[ModelGridColumn], ModelGridColumn.apply),
    "Forms$DataGridExportToCSVButton"-> ClassInfo(classOf[ModelDataGridExportToCSVButton], ModelDataGridExportToCSVButton.apply),
    "Forms$DataGridExportToExcelButton"-> ClassInfo(classOf[ModelDataGridExportToExcelButton], ModelDataGridExportToExcelButton.apply),
    "Forms$DataGridRemoveButton"-> ClassInfo(classOf[ModelDataGridRemoveButton], ModelDataGridRemoveButton.apply),
    "Forms$DataGridSelectButton"-> ClassInfo(classOf[ModelSelectButton], ModelSelectButton.apply),
    "Forms$DeleteClientAction"-> ClassInfo(classOf[ModelDeleteClientAction], ModelDeleteClientAction.apply),
    "Forms$DropDownSearchField"-> ClassInfo(classOf[ModelDropDownSearchField], ModelDropDownSearchField.apply),
    "Forms$FormAction"-> ClassInfo(classOf[ModelPageClientAction], ModelPageClientAction.apply),
    "Forms$FormForSpecialization"-> ClassInfo(classOf[ModelPageForSpecialization], ModelPageForSpecialization.apply),
    "Forms$FormSettings"-> ClassInfo(classOf[ModelPageSettings], ModelPageSettings.apply),
    "Forms$FormattingInfo"-> ClassInfo(classOf[ModelFormattingInfo], ModelFormattingInfo.apply),
    "Forms$GridActionButton" -> ClassInfo(classOf[ModelGridActionButton], ModelGridActionButton.apply),
    "Forms$GridControlBar" -> ClassInfo(classOf[ModelGridControlBar], ModelGridControlBar.apply),
    "Forms$GridDeselectAllButton" -> ClassInfo(classOf[ModelGridDeselectAllButton], ModelGridDeselectAllButton.apply),
    "Forms$GridNewButton" -> ClassInfo(classOf[ModelGridNewButton], ModelGridNewButton.apply),
    "Forms$GridSearchButton" -> ClassInfo(classOf[ModelGridSearchButton], ModelGridSearchButton.apply),
    "Forms$GridSelectAllButton" -> ClassInfo(classOf[ModelGridSelectAllButton], ModelGridSelectAllButton.apply),
    "Forms$GridSortBar" -> ClassInfo(classOf[ModelGridSortBar], ModelGridSortBar.apply),
    "Forms$GridSortItem" -> ClassInfo(classOf[ModelGridSortItem], ModelGridSortItem.apply),
    "Forms$Layout" -> ClassInfo(classOf[ModelLayout], ModelLayout.apply),
    "Forms$MicroflowAction" -> ClassInfo(classOf[ModelMicroflowClientAction], ModelMicroflowClientAction.apply),
    "Forms$MicroflowSettings" -> ClassInfo(classOf[ModelMicroflowSettings], ModelMicroflowSettings.apply), 
    "Forms$NoAction"-> ClassInfo(classOf[ModelNoClientAction], ModelNoClientAction.apply), 
    "Forms$OpenLinkClientAction"-> ClassInfo(classOf[ModelOpenLinkClientAction], ModelOpenLinkClientAction.apply),
    "Forms$Page" -> ClassInfo(classOf[ModelPage], ModelPage.apply),
    "Forms$PageParameter" -> ClassInfo(classOf[ModelPageParameter], ModelPageParameter.apply),
    "Forms$PageParameterMapping" -> ClassInfo(classOf[ModelPageParameterMapping], ModelPageParameterMapping.apply),
    "Forms$PageTemplate" -> ClassInfo(classOf[ModelPageTemplate], ModelPageTemplate.apply),
    "Forms$ParameterAttributeUrlSegment" -> ClassInfo(classOf[ModelParameterAttributeUrlSegment], ModelParameterAttributeUrlSegment.apply),
    "Forms$ParameterIdUrlSegment" -> ClassInfo(classOf[ModelParameterIdUrlSegment], ModelParameterIdUrlSegment.apply),
    "Forms$RangeSearchField"-> ClassInfo(classOf[ModelRangeSearchField], ModelRangeSearchField.apply),
    "Forms$ReferenceSetSelector"-> ClassInfo(classOf[ModelReferenceSetSelector], ModelReferenceSetSelector.apply),
    "Forms$SaveChangesClientAction"-> ClassInfo(classOf[ModelSaveChangesClientAction], ModelSaveChangesClientAction.apply),
    "Forms$SignOutClientAction"-> ClassInfo(classOf[ModelSignOutClientAction], ModelSignOutClientAction.apply),
    "Forms$Snippet"-> ClassInfo(classOf[ModelSnippet], ModelSnippet.apply),
    "Forms$StaticOrDynamicString"-> ClassInfo(classOf[ModelStaticOrDynamicString], ModelStaticOrDynamicString.apply),
    "Forms$SyncClientAction"-> ClassInfo(classOf[ModelSyncClientAction], ModelSyncClientAction.apply),
    "Forms$TemplateGrid"-> ClassInfo(classOf[ModelTemplateGrid], ModelTemplateGrid.apply),
    "Forms$WebUIProjectSettingsPart"-> ClassInfo(classOf[ModelWebUIProjectSettingsPart], ModelWebUIProjectSettingsPart.apply),
    "Menus$MenuDocument"-> ClassInfo(classOf[ModelMenuDocument], ModelMenuDocument.apply),
    "Microflows$ClearFromClientAction"-> ClassInfo(classOf[ModelClearFromClientAction], ModelClearFromClientAction.apply),
    "Microflows$CloseFormAction"-> ClassInfo(classOf[ModelCloseFormAction], ModelCloseFormAction.apply),
    "Microflows$DownloadFileAction"-> ClassInfo(classOf[ModelDownloadFileAction], ModelDownloadFileAction.apply),
    "Microflows$PushToClientAction"-> ClassInfo(classOf[ModelPushToClientAction], ModelPushToClientAction.apply),
    "Microflows$ShowFormAction"-> ClassInfo(classOf[ModelShowPageAction], ModelShowPageAction.apply),
    "Microflows$ShowHomePageAction"-> ClassInfo(classOf[ModelShowHomePageAction], ModelShowHomePageAction.apply),
    "Microflows$ShowMessageAction"-> ClassInfo(classOf[ModelShowMessageAction], ModelShowMessageAction.apply),
    "Microflows$SynchronizeAction"-> ClassInfo(classOf[ModelSynchronizeAction], ModelSynchronizeAction.apply),
    "Microflows$ValidationFeedbackAction"-> ClassInfo(classOf[ModelValidationFeedbackAction], ModelValidationFeedbackAction.apply),
    "Navigation$HomePage" -> ClassInfo(classOf[ModelHomePage], ModelHomePage.apply),
    "Navigation$NativeHomePage" -> ClassInfo(classOf[ModelNativeHomePage], ModelNativeHomePage.apply),
    "Navigation$NativeNavigationProfile" -> ClassInfo(classOf[ModelNativeNavigationProfile], ModelNativeNavigationProfile.apply),
    "Navigation$NavigationDocument" -> ClassInfo(classOf[ModelNavigationDocument], ModelNavigationDocument.apply),
    "Navigation$NavigationProfile" -> ClassInfo(classOf[ModelNavigationProfile], ModelNavigationProfile.apply),
    "Navigation$OfflineEntityConfig" -> ClassInfo(classOf[ModelOfflineEntityConfig], ModelOfflineEntityConfig.apply),
    "Navigation$ProgressiveWebAppSettings" -> ClassInfo(classOf[ModelProgressiveWebAppSettings], ModelProgressiveWebAppSettings.apply),
    "Navigation$RoleBasedHomePage" -> ClassInfo(classOf[ModelRoleBasedHomePage], ModelRoleBasedHomePage.apply),
    "Navigation$RoleBasedNativeHomePage" -> ClassInfo(classOf[ModelRoleBasedNativeHomePage], ModelRoleBasedNativeHomePage.apply),
  )

}
