/*
 * Marker traits grouping queue configurations and queue retry policies.
 */
package com.dravivo.model.queues

import com.dravivo.modelstorage.ModelElement

trait ModelQueueConfig extends ModelElement

trait ModelQueueRetry extends ModelElement
