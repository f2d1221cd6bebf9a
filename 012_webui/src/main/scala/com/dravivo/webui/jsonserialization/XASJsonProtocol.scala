package com.dravivo.webui.jsonserialization

import spray.json.DefaultJsonProtocol

/** The spray-json formats of the client protocol: spray's defaults plus the Java and Dravivo types. */
object XASJsonProtocol extends DefaultJsonProtocol with JavaFormats with DravivoFormats
