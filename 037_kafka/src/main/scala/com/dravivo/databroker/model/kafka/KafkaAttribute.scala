package com.dravivo.databroker.model.kafka

/**
 * A consumed attribute: its Dravivo name and the qualified attribute it maps from.
 */
case class KafkaAttribute(name: String, attribute: String)
