/*
 * Common model-element supertype for every entry kept in a project settings document's Settings
 * list.
 */
package com.dravivo.model.settings

import com.dravivo.modelstorage.ModelElement

trait ModelProjectSettingsPart extends ModelElement
