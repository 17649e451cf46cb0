package org.jallero.desktop.ui

/** Default content type for lazy list items: always null. */
val NoContentType: (Any?) -> Any? = { null }
