/*
 * Maps one stored type name to the native page class and its factory.
 */
package com.dravivo.nativeui.model

import com.dravivo.modelstorage.ClassInfo
import com.dravivo.nativeui.model.nativepages.ModelNativePage

object ModelClassMap {

    val classes = Map(
      "NativePages$NativePage" -> new ClassInfo(classOf[ModelNativePage], ModelNativePage.apply))

}
