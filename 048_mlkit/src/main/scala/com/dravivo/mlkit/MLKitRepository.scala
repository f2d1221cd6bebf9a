package com.dravivo.mlkit

import com.dravivo.basis.conf.Configuration

import java.io.File

/** The ML model files of the app: under model/mlmodels of its base path, one folder per module. */
class MLKitRepository(configuration: Configuration) {
  def getAbsolutePath(path: String): String =
    new File(new File(configuration.getBasePath, "model/mlmodels"), path).getAbsolutePath
}
