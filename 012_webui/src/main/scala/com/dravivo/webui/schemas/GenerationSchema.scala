package com.dravivo.webui.schemas

/**
 * The members of one entity that are sent to the client; association members nest the schema of
 * the other side.
 */
sealed trait SchemaMember {
  def name: String
}

case class AttributeMember(name: String) extends SchemaMember

case class AssociationMember(name: String, schema: GenerationSchema) extends SchemaMember

case class GenerationSchema(objectType: String, members: Seq[SchemaMember])
