package com.dravivo.integration.importer

import com.dravivo.basis.value.{DravivoValue, EmptyValue}
import com.dravivo.integration.importer.mapping.ObjectElement
import com.dravivo.integration.model.importmappings.ModelImportMapping
import com.dravivo.integration.model.mappings.ModelObjectHandlingBackupEnum
import com.dravivo.model.microflows.ModelCommitEnum
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

/** What one import run needs: the mapping, its parameter, and how objects are handled and committed. limit 0 means no limit. */
case class ImportParameter(mapping: ModelImportMapping,
                           mappingParameter: DravivoValue = EmptyValue,
                           objectHandlingBackup: Option[ModelObjectHandlingBackupEnum] = None,
                           commitType: ModelCommitEnum = ModelCommitEnum.YES,
                           forceSingleOccurrence: Boolean = false,
                           limit: Int = 0)

class KeyNotFoundException(message: String, val element: ObjectElement) extends DravivoRuntimeException(message)
