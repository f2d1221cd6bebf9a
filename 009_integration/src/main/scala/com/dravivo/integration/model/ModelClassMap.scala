/*
 * Builds a lookup table for the integration model that pairs each stored type name, written as a
 * group prefix and a type separated by "$", with a ClassInfo. Each ClassInfo holds the matching
 * model class and that class's companion apply function. The table holds only constant data and
 * does no other work. Entries are grouped by the prefix before "$", such as ExportMappings,
 * Microflows, Rest or WebServices. These prefixes line up with the imported model subpackages.
 */
package com.dravivo.integration.model

import com.dravivo.integration.model.xmlschemas.ModelXmlSchemaEntry
import com.dravivo.integration.model.xmlschemas.ModelXmlSchema
import com.dravivo.integration.model.webservices._
import com.dravivo.integration.model.settings._
import com.dravivo.integration.model.rest._
import com.dravivo.integration.model.mappings._
import com.dravivo.integration.model.microflows._
import com.dravivo.integration.model.messagedefinitions.ModelMessageDefinitionCollection
import com.dravivo.integration.model.messagedefinitions.ModelEntityMessageDefinition
import com.dravivo.integration.model.jsonstructures.ModelJsonStructure
import com.dravivo.integration.model.importmappings.ModelImportValueMappingElement
import com.dravivo.integration.model.importmappings.ModelImportObjectMappingElement
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.exportmappings.ModelExportValueMappingElement
import com.dravivo.integration.model.exportmappings.ModelExportObjectMappingElement
import com.dravivo.integration.model.exportmappings.ModelExportMapping
import com.dravivo.modelstorage.ClassInfo

/**
 * The Scala object starts on first access, so the immutable Map is built once at that point and
 * shared from then on. Keys are plain strings compared exactly and case-sensitively. For example,
 * "Rest$PublishedOdataServiceImpl" resolves only with that exact spelling, and editing a key
 * changes which stored names resolve. A key's type part need not match the class name.
 * "ExportXmlAction$StringExport" maps to ModelVariableExport, and
 * "Microflows$ComplexRequestHandling" maps to ModelAdvancedRequestHandling. Calling classes(name)
 * with an unknown name throws NoSuchElementException, while classes.get(name) returns None. If a
 * key were repeated in Map(...), the later pair would silently replace the earlier one.
 */
object ModelClassMap {
  // Stored type name -> model class and its factory
  val classes = Map(
    "ExportMappings$ExportMapping" ->
      new ClassInfo(classOf[ModelExportMapping], ModelExportMapping.apply),
    "ExportMappings$ObjectMappingElement" ->
      new ClassInfo(classOf[ModelExportObjectMappingElement], ModelExportObjectMappingElement.apply),
    "ExportMappings$ValueMappingElement" ->
      new ClassInfo(classOf[ModelExportValueMappingElement], ModelExportValueMappingElement.apply),

    "ExportXmlAction$FileDocumentExport" ->
      new ClassInfo(classOf[ModelFileDocumentExport], ModelFileDocumentExport.apply),
    "ExportXmlAction$StringExport" ->
      new ClassInfo(classOf[ModelVariableExport], ModelVariableExport.apply),

    "ImportMappings$ImportMapping" ->
      new ClassInfo(classOf[ModelImportMapping], ModelImportMapping.apply),
    "ImportMappings$ObjectMappingElement" ->
      new ClassInfo(classOf[ModelImportObjectMappingElement], ModelImportObjectMappingElement.apply),
    "ImportMappings$ValueMappingElement" ->
      new ClassInfo(classOf[ModelImportValueMappingElement], ModelImportValueMappingElement.apply),

    "JsonStructures$JsonStructure" ->
      new ClassInfo(classOf[ModelJsonStructure], ModelJsonStructure.apply),

    "Mappings$MappingMicroflowCallImpl" ->
      new ClassInfo(classOf[ModelMappingMicroflowCall], ModelMappingMicroflowCall.apply),
    "Mappings$MicroflowCallParameterMappingImpl" ->
      new ClassInfo(classOf[ModelMappingMicroflowParameter], ModelMappingMicroflowParameter.apply),

    "MessageDefinitions$EntityMessageDefinition" ->
      new ClassInfo(classOf[ModelEntityMessageDefinition], ModelEntityMessageDefinition.apply),
    "MessageDefinitions$MessageDefinitionCollection" ->
      new ClassInfo(classOf[ModelMessageDefinitionCollection], ModelMessageDefinitionCollection.apply),

    "Microflows$BinaryRequestHandling" ->
      new ClassInfo(classOf[ModelBinaryRequestHandling], ModelBinaryRequestHandling.apply),
    "Microflows$CallExternalAction" ->
      new ClassInfo(classOf[ModelCallExternalAction], ModelCallExternalAction.apply),
    "Microflows$CallWebServiceAction" ->
      new ClassInfo(classOf[ModelWebServiceCallAction], ModelWebServiceCallAction.apply),
    "Microflows$ComplexRequestHandling" ->
      new ClassInfo(classOf[ModelAdvancedRequestHandling], ModelAdvancedRequestHandling.apply),
    "Microflows$CustomRequestHandling" ->
      new ClassInfo(classOf[ModelCustomRequestHandling], ModelCustomRequestHandling.apply),
    "Microflows$DeleteExternalObject" ->
      new ClassInfo(classOf[ModelDeleteExternalObject], ModelDeleteExternalObject.apply),
    "Microflows$ExportMappingParameterValue" ->
      new ClassInfo(classOf[ModelExportMappingParameterValue], ModelExportMappingParameterValue.apply),
    "Microflows$ExportXmlAction" ->
      new ClassInfo(classOf[ModelExportXmlAction], ModelExportXmlAction.apply),
    "Microflows$FormDataPart" ->
      new ClassInfo(classOf[ModelFormDataPart], ModelFormDataPart.apply),
    "Microflows$FormDataRequestHandling" ->
      new ClassInfo(classOf[ModelFormDataRequestHandling], ModelFormDataRequestHandling.apply),
    "Microflows$HttpConfiguration" ->
      new ClassInfo(classOf[ModelHttpConfiguration], ModelHttpConfiguration.apply),
    "Microflows$HttpHeaderEntry" ->
      new ClassInfo(classOf[ModelHttpHeaderEntry], ModelHttpHeaderEntry.apply),
    "Microflows$ImportMappingCall" ->
      new ClassInfo(classOf[ModelImportMappingCall], ModelImportMappingCall.apply),
    "Microflows$ImportMappingParameterValue" ->
      new ClassInfo(classOf[ModelImportMappingParameterValue], ModelImportMappingParameterValue.apply),
    "Microflows$ImportXmlAction" ->
      new ClassInfo(classOf[ModelImportXmlAction], ModelImportXmlAction.apply),
    "Microflows$MappingRequestHandling" ->
      new ClassInfo(classOf[ModelMappingRequestHandling], ModelMappingRequestHandling.apply),
    "Microflows$ProxyConfiguration" ->
      new ClassInfo(classOf[ModelProxyConfiguration], ModelProxyConfiguration.apply),
    "Microflows$RestCallAction" ->
      new ClassInfo(classOf[ModelRestCallAction], ModelRestCallAction.apply),
    "Microflows$RestOperationCallAction" ->
      new ClassInfo(classOf[ModelRestOperationCallAction], ModelRestOperationCallAction.apply),
    "Microflows$ResultHandling" ->
      new ClassInfo(classOf[ModelResultHandling], ModelResultHandling.apply),
    "Microflows$SendExternalObject" ->
      new ClassInfo(classOf[ModelSendExternalObject], ModelSendExternalObject.apply),
    "Microflows$SimpleRequestHandling" ->
      new ClassInfo(classOf[ModelSimpleRequestHandling], ModelSimpleRequestHandling.apply),
    "Microflows$WebServiceOperationComplexParameterMapping" ->
      new ClassInfo(classOf[ModelWebServiceOperationAdvancedParameterMapping], ModelWebServiceOperationAdvancedParameterMapping.apply),
    "Microflows$WebServiceOperationSimpleParameterMapping" ->
      new ClassInfo(classOf[ModelWebServiceOperationSimpleParameterMapping], ModelWebServiceOperationSimpleParameterMapping.apply),

    "Rest$CallMicroflowToChange" ->
      new ClassInfo(classOf[ModelCallMicroflowToChange], ModelCallMicroflowToChange.apply),
    "Rest$CallMicroflowToRead" ->
      new ClassInfo(classOf[ModelCallMicroflowToRead], ModelCallMicroflowToRead.apply),
    "Rest$ChangeNotSupported" ->
      new ClassInfo(classOf[ModelChangeNotSupported], ModelChangeNotSupported.apply),
    "Rest$ChangeSource" ->
      new ClassInfo(classOf[ModelChangeSource], ModelChangeSource.apply),
    "Rest$ConsumedODataService" ->
      new ClassInfo(classOf[ModelConsumedODataService], ModelConsumedODataService.apply),
    "Rest$ConsumedRestService" ->
      new ClassInfo(classOf[ModelConsumedRestService], ModelConsumedRestService.apply),
    "Rest$CorsConfiguration" ->
      new ClassInfo(classOf[ModelCorsConfiguration], ModelCorsConfiguration.apply),
    "Rest$HeaderWithValueTemplate" ->
      new ClassInfo(classOf[ModelHeaderWithValueTemplate], ModelHeaderWithValueTemplate.apply),
    "Rest$ODataKey" ->
      new ClassInfo(classOf[ModelODataKey], ModelODataKey.apply),
    "Rest$ODataKeyPart" ->
      new ClassInfo(classOf[ModelODataKeyPart], ModelODataKeyPart.apply),
    "Rest$ODataMappedValue" ->
      new ClassInfo(classOf[ModelODataMappedValue], ModelODataMappedValue.apply),
    "Rest$ODataRemoteAssociationSource" ->
      new ClassInfo(classOf[ModelODataRemoteAssociationSource], ModelODataRemoteAssociationSource.apply),
    "Rest$ODataRemoteEntitySource" ->
      new ClassInfo(classOf[ModelODataRemoteEntitySource], ModelODataRemoteEntitySource.apply),
    "Rest$OperationParameter" ->
      new ClassInfo(classOf[ModelOperationParameter], ModelOperationParameter.apply),
    "Rest$PublishedODataContract" ->
      new ClassInfo(classOf[ModelPublishedODataContract], ModelPublishedODataContract.apply),
    "Rest$PublishedODataEnumeration" ->
      new ClassInfo(classOf[ModelPublishedODataEnumeration], ModelPublishedODataEnumeration.apply),
    "Rest$PublishedODataEnumerationValue" ->
      new ClassInfo(classOf[ModelPublishedODataEnumerationValue], ModelPublishedODataEnumerationValue.apply),
    "Rest$PublishedODataMicroflow" ->
      new ClassInfo(classOf[ModelPublishedODataMicroflow], ModelPublishedODataMicroflow.apply),
    "Rest$PublishedODataMicroflowParameter" ->
      new ClassInfo(classOf[ModelPublishedODataMicroflowParameter], ModelPublishedODataMicroflowParameter.apply),
    "Rest$PublishedOdataServiceImpl" ->
      new ClassInfo(classOf[ModelPublishedODataService], ModelPublishedODataService.apply),
    "Rest$PublishedRestResourceImpl" ->
      new ClassInfo(classOf[ModelPublishedRestResource], ModelPublishedRestResource.apply),
    "Rest$PublishedRestService" ->
      new ClassInfo(classOf[ModelPublishedRestService], ModelPublishedRestService.apply),
    "Rest$PublishedRestServiceOperation" ->
      new ClassInfo(classOf[ModelPublishedRestServiceOperation], ModelPublishedRestServiceOperation.apply),
    "Rest$PublishedRestServiceResource" ->
      new ClassInfo(classOf[ModelPublishedRestServiceResource], ModelPublishedRestServiceResource.apply),
    "Rest$QueryOptions" ->
      new ClassInfo(classOf[ModelQueryOptions], ModelQueryOptions.apply),
    "Rest$ReadSource" ->
      new ClassInfo(classOf[ModelReadSource], ModelReadSource.apply),
    "Rest$RestOperation" ->
      new ClassInfo(classOf[ModelRestOperation], ModelRestOperation.apply),
    "Rest$RestOperationParameter" ->
      new ClassInfo(classOf[ModelRestOperationParameter], ModelRestOperationParameter.apply),
    "Rest$ServiceFeed" ->
      new ClassInfo(classOf[ModelServiceFeed], ModelServiceFeed.apply),
    "Rest$ValueTemplate" ->
      new ClassInfo(classOf[ModelValueTemplate], ModelValueTemplate.apply),

    "Settings$IntegrationProjectSettingsPart" ->
      new ClassInfo(classOf[ModelIntegrationProjectSettingsPart], ModelIntegrationProjectSettingsPart.apply),

    "WebServices$DataAssociationImpl" ->
      new ClassInfo(classOf[ModelDataAssociation], ModelDataAssociation.apply),
    "WebServices$DataAttributeImpl" ->
      new ClassInfo(classOf[ModelDataAttribute], ModelDataAttribute.apply),
    "WebServices$DataEntityImpl" ->
      new ClassInfo(classOf[ModelDataEntity], ModelDataEntity.apply),
    "WebServices$ImportedServiceImpl" ->
      new ClassInfo(classOf[ModelImportedWebService], ModelImportedWebService.apply),
    "WebServices$OperationInfoImpl" ->
      new ClassInfo(classOf[ModelOperationInfo], ModelOperationInfo.apply),
    "WebServices$PartEncodingImpl" ->
      new ClassInfo(classOf[ModelPartEncoding], ModelPartEncoding.apply),
    "WebServices$PublishedOperationImpl" ->
      new ClassInfo(classOf[ModelPublishedOperation], ModelPublishedOperation.apply),
    "WebServices$PublishedParameterImpl" ->
      new ClassInfo(classOf[ModelPublishedParameter], ModelPublishedParameter.apply),
    "WebServices$PublishedService" ->
      new ClassInfo(classOf[ModelPublishedWebService], ModelPublishedWebService.apply),
    "WebServices$RpcMessagePartElementImpl" ->
      new ClassInfo(classOf[ModelRpcMessagePartElement], ModelRpcMessagePartElement.apply),
    "WebServices$RpcOperationElementImpl" ->
      new ClassInfo(classOf[ModelRpcOperationElement], ModelRpcOperationElement.apply),
    "WebServices$ServiceInfoImpl" ->
      new ClassInfo(classOf[ModelServiceInfo], ModelServiceInfo.apply),
    "WebServices$SystemIdDataAttribute" ->
      new ClassInfo(classOf[ModelSystemIdDataAttribute], ModelSystemIdDataAttribute.apply),
    "WebServices$VersionedServiceImpl" ->
      new ClassInfo(classOf[ModelVersionedService], ModelVersionedService.apply),
    "WebServices$WsdlDescriptionImpl" ->
      new ClassInfo(classOf[ModelWsdlDescription], ModelWsdlDescription.apply),

    "XmlSchemas$XmlSchema" ->
      new ClassInfo(classOf[ModelXmlSchema], ModelXmlSchema.apply),
    "XmlSchemas$XmlSchemaContents" ->
      new ClassInfo(classOf[ModelXmlSchemaEntry], ModelXmlSchemaEntry.apply))
}
