package com.dravivo.datastorage.model

object Model {
  /** The name of the id attribute of every entity in queries. */
  val IdAttributeName = "id"

  trait ModelEntityType {
    def name(): String
  }
}
