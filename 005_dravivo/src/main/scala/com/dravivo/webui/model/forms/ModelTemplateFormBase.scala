/*
 * Marks template forms as form bases without adding any members.
 */
package com.dravivo.webui.model.forms

trait ModelTemplateFormBase extends ModelFormBase
