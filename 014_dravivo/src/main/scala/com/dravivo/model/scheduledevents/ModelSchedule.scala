/*
 * Marker trait for the schedule kinds a scheduled event may hold.
 */
package com.dravivo.model.scheduledevents

import com.dravivo.modelstorage.ModelElement

trait ModelSchedule extends ModelElement
